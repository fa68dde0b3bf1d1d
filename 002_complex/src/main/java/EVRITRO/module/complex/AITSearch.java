/*
 * A search module that sends a rescue agent, building by building, through the agent's own
 * cluster. updateInfo marks the agent's current position as searched and drops it from the
 * candidates, refilling the candidates from the clustering module when they run out. calc then
 * keeps the current target until the agent stands on it, and otherwise picks the nearest candidate
 * not yet searched. Both steps share the candidates and searched sets, so updateInfo should run
 * before calc each cycle. Fire brigades also queue a civilian message for each unburied civilian
 * in their current building, once per civilian.
 */
package EVRITRO.module.complex;

import adf.core.agent.communication.MessageManager;
import adf.core.agent.communication.standard.bundle.information.MessageCivilian;
import adf.core.agent.develop.DevelopData;
import adf.core.agent.info.AgentInfo;
import adf.core.agent.info.ScenarioInfo;
import adf.core.agent.info.WorldInfo;
import adf.core.agent.module.ModuleManager;
import adf.core.component.communication.CommunicationMessage;
import adf.core.component.module.algorithm.Clustering;
import adf.core.component.module.complex.Search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Civilian;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.worldmodel.AbstractEntity;
import rescuecore2.worldmodel.EntityID;

public class AITSearch extends Search {
    private EntityID result;
    private Clustering clustering;

    /**
     * Buildings still to visit, taken from the agent's cluster; refuges and non-building entities
     * are left out.
     */
    private Set<EntityID> candidates = new HashSet<>();
    /**
     * Positions already visited; only initCandidates clears it.
     */
    private Set<EntityID> searched = new HashSet<>();

	List<EntityID> cluster_list = new ArrayList<>();

    /**
     * Civilians already reported, so the same civilian is never queued twice.
     */
    List<EntityID> sentBuriedCivilianIDs = new ArrayList<>();

    public AITSearch(AgentInfo ai, WorldInfo wi, ScenarioInfo si, ModuleManager moduleManager, DevelopData dd) {
        super(ai, wi, si, moduleManager, dd);
        // Fire, ambulance and police agents add a suffix to this key; any other agent type uses
        // the base key.
        String clusteringKey = "SampleSearch.Clustering";
        switch (ai.me().getStandardURN()){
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
        clustering = moduleManager.getModule(clusteringKey, "adf.impl.module.algorithm.SampleKMeans");
        registerModule(clustering);
    }

    public EntityID getTarget(){
        return this.result;
    }

    @Override
    public Search updateInfo(MessageManager messageManager) {
        super.updateInfo(messageManager);
        // When getCountUpdateInfo exceeds one, the method returns before the bookkeeping below
        // runs.
        if (this.getCountUpdateInfo() > 1) {
            return this;
        }
        this.updateSearched();
        this.updateCandidate();
        if (this.candidates.isEmpty()) {
            this.initCandidates();
        }
        if(agentInfo.me().getStandardURN() == StandardEntityURN.FIRE_BRIGADE) {
            ArrayList<StandardEntity> civilians = new ArrayList<>(worldInfo.getEntitiesOfType(StandardEntityURN.CIVILIAN));
            // Keeps only civilians at the agent's own position, not yet reported, whose position
            // has the BUILDING URN exactly, so a refuge or another building subtype does not
            // count.
            civilians.removeIf(e -> !((Civilian) e).getPosition().equals(agentInfo.getPosition()) ||
                    this.sentBuriedCivilianIDs.contains(e.getID()) ||
                    worldInfo.getEntity(((Civilian) e).getPosition()).getStandardURN() != StandardEntityURN.BUILDING
            );

            for (StandardEntity entity : civilians) {
                Civilian civilian = ((Civilian) entity);
                // A civilian is reported only when buriedness is defined and at most zero.
                if (civilian.isBuriednessDefined() && civilian.getBuriedness() <= 0) {
                    CommunicationMessage message = new MessageCivilian(true, civilian);
                    messageManager.addMessage(message);
                    System.out.println("A message of" + civilian.getID().toString() + "is transported");
                    sentBuriedCivilianIDs.add(civilian.getID());
                }
            }
        }
        return this;
    }

    @Override
    public Search calc() {
        EntityID myID = agentInfo.getID();
        EntityID nearestID = null;
        // Distances are bucketed as distance / 7000 with integer division, so a candidate wins
        // only below 1000 buckets: 6,999,999 gives 999 and can be chosen, 7,000,000 gives 1000 and
        // never is. Candidates in the same bucket tie, and the first one the iterator returns is
        // kept. If nothing qualifies, result becomes null.
        int nearest = 1000;
        //まだ目的地に到達していなければ現在の目的地への移動を続ける
        if(result != null && !isReach()) return this;
        for(Iterator<EntityID> itr = candidates.iterator(); itr.hasNext();){
            EntityID id = itr.next();
            if(searched.contains(id)){
                // Removing through the iterator lets already-searched IDs be pruned during the
                // scan without a ConcurrentModificationException.
                itr.remove();
                continue;
            }
            double distance = worldInfo.getDistance(myID, id);
            int dis_time = (int)(distance / 7000);
            if(dis_time < nearest){
                nearestID = id;
                nearest = dis_time;
            }
        }
        this.result = nearestID;
        return this;
    }

    public boolean isReach(){
        EntityID nowPosition = agentInfo.getPosition();
        // Reached means the agent's position ID equals the target ID. calc calls this only after
        // checking that result is non-null.
        if(nowPosition.getValue() == result.getValue()){
            return true;
        }
        return false;
    }

    public boolean isReach(EntityID target) {
        // A target that is already in the searched set counts as reached, whatever the current
        // position.
        if(searched.contains(target)) {
            return true;
        }
        return this.isReach();
    }

    /**
     * To add a element to searched set
     * @param positionId a new searched ID
     */
    public void addSearched(EntityID positionId) {
        this.searched.add(positionId);
    }

    //現在位置を検索済みとして登録する
    public void updateSearched(){
        EntityID position = agentInfo.getPosition();
        this.searched.add(position);
    }

    //現在位置を候補から削除
    public void updateCandidate(){
        EntityID position = agentInfo.getPosition();
        this.candidates.remove(position);
    }

    //初回もしくは全エリアを捜索済みの場合自分の担当区画の全エリアを取得
    public void initCandidates(){
        EntityID me = agentInfo.getID();
        int idx = clustering.getClusterIndex(me);
        Collection<EntityID> ret = clustering.getClusterEntityIDs(idx);
		// Refuges are Buildings, so this filter keeps them; they are removed separately below.
		List<EntityID> notBuilding = worldInfo.getAllEntities().stream().filter(b -> !(b instanceof Building)).map(AbstractEntity::getID).collect(Collectors.toList());
		List<EntityID> refuges = worldInfo.getEntitiesOfType(StandardEntityURN.REFUGE).stream().map(AbstractEntity::getID).collect(Collectors.toList());
		ret.removeAll(notBuilding);
		ret.removeAll(refuges);
		this.candidates = new HashSet<>(ret);
        // The current position is marked again after the reset, so calc does not choose the spot
        // the agent already stands on.
        this.searched.clear();
		this.updateSearched();
        this.updateCandidate();
    }
}
