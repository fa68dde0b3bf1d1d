/*
 * Chooses the building an ambulance agent should head to next while searching, and reports buried
 * civilians it finds along the way. updateInfo runs once per cycle: it sends buried civilians seen
 * in the agent's current building, marks the current position as searched, removes it from the
 * candidates, and rebuilds the candidates from the agent's own cluster when none remain. calc
 * keeps the current target until it is reached or the agent stops moving, refills the candidates
 * from held targets or a neighbouring cluster, adds nearby buildings when a non-agent voice is
 * heard, and then picks the end of a planned path or a random candidate. The candidates, hold and
 * searched sets are shared by both methods.
 */
package EVRITRO.module.complex;

import adf.core.agent.communication.MessageManager;
import adf.core.agent.communication.standard.bundle.StandardMessagePriority;
import adf.core.agent.communication.standard.bundle.information.MessageCivilian;
import adf.core.agent.develop.DevelopData;
import adf.core.agent.info.AgentInfo;
import adf.core.agent.info.ScenarioInfo;
import adf.core.agent.info.WorldInfo;
import adf.core.agent.module.ModuleManager;
import adf.core.component.module.algorithm.Clustering;
import adf.core.component.module.algorithm.PathPlanning;
import adf.core.component.module.complex.Search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import rescuecore2.messages.Command;
import rescuecore2.standard.entities.AmbulanceTeam;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Civilian;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.messages.AKSpeak;
import rescuecore2.worldmodel.AbstractEntity;
import rescuecore2.worldmodel.EntityID;

public class AITSearchAmbulance extends Search {
    /**
     * The building currently chosen as the destination; it is null until calc first picks one, and
     * is set back to null when the agent gets stuck on the way.
     */
    private EntityID result;

    private Clustering clustering;

    /**
     * Buildings still to visit; the building the agent stands on is removed on every updateInfo.
     */
    private Set<EntityID> candidates = new HashSet<>();
    /**
     * Targets given up because the agent stayed on the same position between two calc calls; they
     * become candidates again once the candidates run out.
     */
    private Set<EntityID> hold = new HashSet<>();
    /**
     * Positions the agent has stood on, used to keep visited buildings out of the voice-triggered
     * search; initCandidates clears it.
     */
    private Set<EntityID> searched = new HashSet<>();

    private PathPlanning pathPlanning;

    /**
     * IDs of every platoon agent and centre, so speech from them is skipped and only other
     * speakers, such as civilians, widen the search.
     */
    private Set<EntityID> agents = new HashSet<>();
    /**
     * nowpos and lastpos are compared with ==, so the agent counts as stuck only when worldInfo
     * returns the same position entity object in two calc calls.
     */
    private StandardEntity nowpos;
    private StandardEntity lastpos=null;
    List<EntityID>cluster_list=new ArrayList<>();

    /**
     * Civilians already reported, so each buried civilian is sent only once.
     */
    List<EntityID> sentBuriedCivilianIDs = new ArrayList<>();


    public AITSearchAmbulance(AgentInfo ai, WorldInfo wi, ScenarioInfo si, ModuleManager mm, DevelopData dd)
    {
        super(ai, wi, si, mm, dd);

        // The module key gets a suffix for the agent's type; any other type uses the bare key, and
        // SampleKMeans is the default implementation.
        String clusteringKey = "SampleSearch.Clustering";
        switch (ai.me().getStandardURN())
        {
            case FIRE_BRIGADE:
                clusteringKey += ".Fire";
                break;
            case AMBULANCE_TEAM:
                clusteringKey += ".Ambulance";
                break;
            case POLICE_FORCE:
                clusteringKey += ".Police";
                break;
        }
        this.clustering = mm.getModule(clusteringKey, "adf.impl.module.algorithm.SampleKMeans");
        this.registerModule(this.clustering);

        this.pathPlanning = mm.getModule("SampleSearch.PathPlanning.Ambulance", "adf.impl.module.algorithm.DijkstraPathPlanning");
        this.registerModule(this.pathPlanning);

        this.agents.addAll(worldInfo.getEntityIDsOfType(StandardEntityURN.FIRE_BRIGADE));
        this.agents.addAll(worldInfo.getEntityIDsOfType(StandardEntityURN.POLICE_FORCE));
        this.agents.addAll(worldInfo.getEntityIDsOfType(StandardEntityURN.AMBULANCE_TEAM));

        this.agents.addAll(worldInfo.getEntityIDsOfType(StandardEntityURN.FIRE_STATION));
        this.agents.addAll(worldInfo.getEntityIDsOfType(StandardEntityURN.POLICE_OFFICE));
        this.agents.addAll(worldInfo.getEntityIDsOfType(StandardEntityURN.AMBULANCE_CENTRE));
    }



    public EntityID getTarget()
    {
        return this.result;
    }

    @Override
    public Search updateInfo(MessageManager messageManager)
    {
        super.updateInfo(messageManager);
        // Only the first updateInfo call counted by the base class does the work; any later call
        // returns at once.
        if(this.getCountUpdateInfo() > 1)
        {
            return this;
        }

        System.out.println("AITSearchAmbulance: getChannels: " + Arrays.toString(messageManager.getChannels()));

        // The position's URN must be exactly BUILDING, so special buildings such as refuges, which
        // have their own URN, never trigger a report.
        if (this.worldInfo.getEntity(((AmbulanceTeam) this.agentInfo.me()).getPosition()).getStandardURN() == StandardEntityURN.BUILDING) {
            worldInfo.getEntitiesOfType(StandardEntityURN.CIVILIAN).stream()
                    .filter(Civilian.class::isInstance)
                    .map(Civilian.class::cast)
                    // 変化した被災者のみをフィルター
                    .filter(c -> this.worldInfo.getChanged().getChangedEntities().contains(c.getID()))
                    // まだ送信していない被災者のみをフィルター
                    .filter(c -> !this.sentBuriedCivilianIDs.contains(c.getID()))
                    // 自分の位置に存在する被災者を発見
                    .filter(c -> c.getPosition().equals(this.agentInfo.getPosition()))
                    // 埋没度が定義されている被災者のみをフィルター
                    .filter(c -> c.isBuriednessDefined())
                    // 埋没度が正の値であるもののみをフィルター
                    .filter(c -> c.getBuriedness() > 0)
                    .forEach(c -> {
                        // The civilian is queued twice, once flagged for radio and once for voice,
                        // so it reaches both the radio channels and agents within hearing range.
                        messageManager.addMessage(new MessageCivilian(true, StandardMessagePriority.HIGH, c));
                        messageManager.addMessage(new MessageCivilian(false, StandardMessagePriority.HIGH, c));
                        this.sentBuriedCivilianIDs.add(c.getID());
                    });
        }

        // Received civilian messages are only logged here and do not change the candidates.
        messageManager.getReceivedMessageList().stream()
                .filter(MessageCivilian.class::isInstance)
                .map(MessageCivilian.class::cast)
                .forEach(m -> {
                    System.out.println("---");
                    System.out.println("AITSearchAmbulance: getID: " + this.agentInfo.getID());
                    System.out.println("AITSearchAmbulance: getSenderID: " + m.getSenderID());
                    System.out.println("AITSearchAmbulance: getAgentID: " + m.getAgentID());
                    System.out.println("---");
                });

        // The order matters: the position is marked searched and removed first, so an empty set
        // after that removal triggers a rebuild from the whole cluster.
        this.updateSearched();
        this.updateCandidate();
        if(this.candidates.isEmpty())
        {
            this.initCandidates();
        }

        return this;
    }


    @Override
    public Search calc() {
        EntityID myID = this.agentInfo.getID();
        EntityID nearestID = null;
        int nearest = Integer.MAX_VALUE;

        // A buried agent cannot move, so the previous target is kept and nothing else is updated.
        if(((Human)this.worldInfo.getEntity(myID)).getBuriedness()>0){return this;}
        
        //停止するか
        nowpos = worldInfo.getPosition(myID);
        // For example, if the target is building 7 and the agent was on road 3 in the last call
        // and is still there, building 7 moves to hold and a new target is chosen below.
        if(result != null && !this.isReach() && nowpos==lastpos) {
            hold.add(result);
            result = null;
        }
        lastpos=nowpos;
        // isReach is called only after this null check, since it reads result directly.
        if(result != null && !this.isReach() ) { //目標に未到達なら継続
            return this;
        }

        // Held targets are retried before the search moves to another cluster.
        if(this.candidates.isEmpty()){
            this.candidates.addAll(this.hold);
        }
        if(this.candidates.isEmpty() && this.clustering!=null){
            int idx = this.clustering.getClusterIndex(myID);
            // The next cluster is used when there is one; with 5 clusters, index 3 moves to
            // cluster 4, and index 4 falls back to cluster 3.
            if(this.clustering.getClusterNumber()>idx+1){
                this.candidates.addAll(
                        this.clustering
                                .getClusterEntityIDs(idx+1)
                                .stream()
                                .filter(e->this.worldInfo.getEntity(e) instanceof Building)
                                .filter(e->!this.worldInfo.getEntityIDsOfType(StandardEntityURN.REFUGE).contains(e))
                                .collect(Collectors.toList())
                );
            }else if(idx>0) {
                this.candidates.addAll(
                        this.clustering
                                .getClusterEntityIDs(idx - 1)
                                .stream()
                                .filter(e -> this.worldInfo.getEntity(e) instanceof Building)
                                .filter(e ->
                                        !this.worldInfo.getEntityIDsOfType(StandardEntityURN.REFUGE).contains(e))
                                .collect(Collectors.toList())
                );
            }else{
                // This branch runs only when idx is 0 and there is at most one cluster, so with
                // one cluster the random index is always 0.
                this.candidates.addAll(
                        this.clustering
                                .getClusterEntityIDs((int)(Math.random() * this.clustering.getClusterNumber()))
                                .stream()
                                .filter(e -> this.worldInfo.getEntity(e) instanceof Building)
                                .filter(e ->
                                        !this.worldInfo.getEntityIDsOfType(StandardEntityURN.REFUGE).contains(e)
                                )
                                .collect(Collectors.toList())
                );
            }
        }

        //選択的探索
        Collection<Command> commands = this.agentInfo.getHeard();
        // Each AKSpeak on channel 0 from a speaker outside agents adds buildings within voice
        // range that are in the agent's own cluster, are not refuges and have not been searched;
        // repeated speakers add the same IDs, which the set ignores.
        for(Command command : commands)
        {

            if (!(command instanceof AKSpeak)) {
                continue;
            }
            AKSpeak speak = (AKSpeak) command;
            if(speak.getChannel() != 0)
            {
                continue;
            }
            EntityID sender = speak.getAgentID();
            if(this.agents.contains(sender)){continue;}

            // The hearing radius is the configured range of voice channel 0.
            Collection<EntityID> canHeardEntities = this.worldInfo.getObjectIDsInRange(myID,this.scenarioInfo.getRawConfig().getIntValue("comms.channels.0.range"))
                    .stream()
                    .filter(e->this.worldInfo.getEntity(e) instanceof Building)
                    .filter(e->!this.worldInfo.getEntityIDsOfType(StandardEntityURN.REFUGE).contains(e))
                    .filter(e->this.clustering.getClusterEntityIDs(this.clustering.getClusterIndex(myID)).contains(e))
                    .filter(e->!this.searched.contains(e))
                    .collect(Collectors.toList());

            this.candidates.addAll(canHeardEntities);
        }

        // Path planning runs from the current position toward the whole candidate set, so the last
        // path element is the candidate it reaches.
        this.pathPlanning.setFrom(this.agentInfo.getPosition());
        this.pathPlanning.setDestination(this.candidates);
        List<EntityID> path =this.pathPlanning.calc().getResult();
        // An empty path, for example when no candidate can be reached or there are no candidates,
        // falls back to a random pick.
        if(path.size()>0){
            this.result=path.get(path.size()-1);
        }else {
            // The loop assigns each element in turn and stops at index rand; with 4 candidates and
            // rand 2, the third element in HashSet order is chosen. With no candidates, result
            // keeps its previous value.
            int i = 0;
            int rand = (int)(Math.random()*candidates.size());
            for (EntityID e : candidates) {
                this.result = e;
                if (i == rand) {
                    break;
                }
                i++;
            }
        }


        return this;
    }


    /**
     * The agent has reached the target when its position ID equals result; result must not be
     * null.
     */
    public boolean isReach() {
        EntityID nowPosition = this.agentInfo.getPosition();

        return nowPosition.getValue() == this.result.getValue();
    }

    /**
     * A target already in searched counts as reached; otherwise the answer comes from isReach
     * about result, not about target.
     */
    public boolean isReach(EntityID target) {
        if (this.searched.contains(target)) {
            return true;
        }

        return this.isReach();
    }

    public void addSearched(EntityID positionId) {
        this.searched.add(positionId);
    }

    // エージェントが居る位置を探索済みとする
    public void updateSearched() {
        EntityID position = this.agentInfo.getPosition();
        this.searched.add(position);
    }

    // エージェントが居る位置をcandidatesから消す
    public void updateCandidate() {
        EntityID position = this.agentInfo.getPosition();
        this.candidates.remove(position);
    }

    // 自分のクラスタ内の建築物(避難所を除く)を取得し, candidatesに設定する
    public void initCandidates() {
        // Candidates are rebuilt from the agent's own cluster, keeping only buildings and dropping
        // refuges.
        EntityID me = this.agentInfo.getID();
        int idx = this.clustering.getClusterIndex(me);
        Collection<EntityID> ret = this.clustering.getClusterEntityIDs(idx);
        List<EntityID> notBuilding = this.worldInfo.getAllEntities().stream()
                .filter(b -> !(b instanceof Building))
                .map(AbstractEntity::getID)
                .collect(Collectors.toList());
        List<EntityID> refuges = this.worldInfo.getEntitiesOfType(StandardEntityURN.REFUGE).stream()
                .map(AbstractEntity::getID)
                .collect(Collectors.toList());
        ret.removeAll(notBuilding);
        ret.removeAll(refuges);
        this.candidates = new HashSet<>(ret);
        // Clearing searched lets previously visited buildings be added again by the voice search;
        // the current position is then marked again and removed from the new candidates.
        this.searched.clear();
        this.updateSearched();
        this.updateCandidate();
    }
}
