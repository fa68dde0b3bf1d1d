/*
 * Chooses where an agent searches next: it keeps candidate buildings from the agent's own cluster,
 * drops each place the agent has stood on, and picks the candidate with the shortest planned path.
 * updateInfo does the bookkeeping and refills the candidates when they run out, while calc picks a
 * new target only after the previous one is reached. Voice messages from speakers that are not
 * agents or centres add nearby unsearched objects of the cluster to the candidates.
 */
package EVRITRO.module.complex;

import adf.core.agent.communication.MessageManager;
import adf.core.agent.develop.DevelopData;
import adf.core.agent.info.AgentInfo;
import adf.core.agent.info.ScenarioInfo;
import adf.core.agent.info.WorldInfo;
import adf.core.agent.module.ModuleManager;
import adf.core.component.module.algorithm.Clustering;
import adf.core.component.module.algorithm.PathPlanning;
import adf.core.component.module.complex.Search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import rescuecore2.messages.Command;
import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.messages.AKSpeak;
import rescuecore2.worldmodel.AbstractEntity;
import rescuecore2.worldmodel.EntityID;

public class AITPoliceSearch extends Search {

    // 経路計算結果
    private EntityID result;

    /**
     * Supplies the agent's own cluster; SampleKMeans is the default implementation when the key is
     * not configured.
     */
    private Clustering clustering;

    // 補助変数。次にsearchする場所をいくつか溜めておく
    private Set<EntityID> candidates = new HashSet<>();
    // 一度searchした場所は次回以降searchしない
    private Set<EntityID> searched = new HashSet<>();
    // 判定用フィルタ
    private Set<EntityID> agents = new HashSet<>();

    List<EntityID> cluster_list = new ArrayList<>();

    public AITPoliceSearch(AgentInfo ai, WorldInfo wi, ScenarioInfo si, ModuleManager mm, DevelopData dd) {
        super(ai, wi, si, mm, dd);

        // Fire brigades, ambulance teams and police forces each read their own suffixed key; any
        // other type uses the bare key.
        String clusteringKey = "SampleSearch.Clustering";
        switch (ai.me().getStandardURN()) {
            case FIRE_BRIGADE:
                clusteringKey = clusteringKey + ".Fire";
                break;
            case AMBULANCE_TEAM:
                clusteringKey = clusteringKey + ".Ambulance";
                break;
            case POLICE_FORCE:
                clusteringKey = clusteringKey + ".Police";
                break;
            default:
        }
        this.clustering = mm.getModule(clusteringKey, "adf.impl.module.algorithm.SampleKMeans");
        registerModule(this.clustering);

        // IDs of all agents and centres, so that calc can ignore voice messages sent by them and
        // react only to other speakers.
        agents.addAll(worldInfo.getEntityIDsOfType(StandardEntityURN.FIRE_BRIGADE));
        agents.addAll(worldInfo.getEntityIDsOfType(StandardEntityURN.POLICE_FORCE));
        agents.addAll(worldInfo.getEntityIDsOfType(StandardEntityURN.AMBULANCE_TEAM));
        agents.addAll(worldInfo.getEntityIDsOfType(StandardEntityURN.FIRE_STATION));
        agents.addAll(worldInfo.getEntityIDsOfType(StandardEntityURN.POLICE_OFFICE));
        agents.addAll(worldInfo.getEntityIDsOfType(StandardEntityURN.AMBULANCE_CENTRE));
    }

    @Override
    public EntityID getTarget() {
        return this.result;
    }

    @Override
    public Search updateInfo(MessageManager messageManager) {
        super.updateInfo(messageManager);
        // Bookkeeping runs only while the update count is at most 1, so further calls with a
        // higher count return at once.
        if (this.getCountUpdateInfo() > 1) {
            return this;
        }

        this.updateSearched();
        this.updateCandidate();
        // Running out of candidates starts a new round over the cluster, which also forgets what
        // was searched.
        if (this.candidates.isEmpty()) {
            this.initCandidates();
        }
        return this;
    }

    @Override
    public Search calc() {
        // An unreached target is kept, so the agent keeps heading to it; the null check also keeps
        // isReach from reading a null result.
        if(this.result != null && !this.isReach()) {
            return this;
        }

        Collection<Command> commands = this.agentInfo.getHeard();
        for (Command command : commands) {
            if (!(command instanceof AKSpeak speak) || speak.getChannel() != 0) {
                continue;
            }
            EntityID sender = speak.getAgentID();
            if (agents.contains(sender)) {
                continue;
            }
            // Every object within channel 0 voice range of this agent that lies in its own cluster
            // and is not yet searched may hold the speaker, so all of them become candidates.
            Collection<EntityID> canHeardEntities = worldInfo.getObjectIDsInRange(
                            agentInfo.getID(),
                            scenarioInfo.getRawConfig().getIntValue("comms.channels.0.range"))
                    .stream()
                    .filter(e -> clustering.getClusterEntityIDs(clustering.getClusterIndex(agentInfo.getID())).contains(e))
                    .filter(e -> !searched.contains(e))
                    .collect(Collectors.toList());
            this.candidates.addAll(canHeardEntities);
        }
        // Nearest candidate by getPathDistance; with no candidates result becomes null.
        this.result = this.candidates
                .stream()
                .min(Comparator.comparing(i -> getPathDistance(agentInfo.getPosition(), i)))
                .orElse(null);
        return this;
    }

    public boolean isReach() {
        EntityID nowPosition = agentInfo.getPosition();
        // Requires a non-null result; compares the raw integer values of the two IDs.
        return nowPosition.getValue() == result.getValue();
    }

    /**
     * A searched target counts as reached; otherwise the answer is the same as isReach(), which
     * looks at result rather than target.
     */
    public boolean isReach(EntityID target) {
        // すでに検索済みならreachとみなす
        if(this.searched.contains(target)) {
            return true;
        }

        // 現在位置とresultが同じならreachとみなす
        return isReach();
    }

    public void addSearched(EntityID positionId) {
        this.searched.add(positionId);
    }

    public void updateSearched() {
        EntityID position = agentInfo.getPosition();
        this.searched.add(position);
    }

    public void updateCandidate() {
        EntityID position = agentInfo.getPosition();
        this.candidates.remove(position);
    }

    public void initCandidates() {
        EntityID me = agentInfo.getID();
        int idx = clustering.getClusterIndex(me);
        Collection<EntityID> ret = clustering.getClusterEntityIDs(idx);
        List<EntityID> notBuilding = worldInfo.getAllEntities().stream().filter(
                b -> !(b instanceof Building)
        ).map(AbstractEntity::getID).collect(Collectors.toList());
        List<EntityID> refuges = worldInfo.getEntitiesOfType(
                StandardEntityURN.REFUGE
        ).stream().map(AbstractEntity::getID).collect(Collectors.toList());
        // Leaves only the cluster's buildings that are not refuges, so a cluster of roads and
        // buildings keeps just its buildings.
        ret.removeAll(notBuilding);
        ret.removeAll(refuges);
        this.candidates = new HashSet<>(ret);
        this.searched.clear();

        // 現在位置を検索済みとする
        this.updateSearched();
        this.updateCandidate();
    }

    private double getPathDistance(EntityID sourceID, EntityID destinationID) {
        // The module is looked up on each call under the road detector's key, with Dijkstra as the
        // default implementation.
        PathPlanning pathPlanning = this.moduleManager.getModule("SampleRoadDetector.PathPlanning", "adf.impl.module.algorithm.DijkstraPathPlanning");
        List<EntityID> path = pathPlanning.setFrom(sourceID).setDestination(destinationID).calc().getResult();
        List<Area> areas = new ArrayList<Area>();
        for (EntityID id : path) {
            StandardEntity entity = this.worldInfo.getEntity(id);
            if (!(entity instanceof Area)) {
                continue;
            }
            Area area = (Area) entity;
            areas.add(area);
        }
        // Sums straight-line steps between the centres of consecutive areas on the path; a zero
        // previous coordinate marks the first area, which only sets the starting point. For areas
        // at (3000,4000) then (6000,8000) the sum is 5000, returned as about 0.167.
        double x = 0, x_pre = 0, y = 0, y_pre = 0;
        double dis_d = 0;
        for (Area area : areas) {
            if (x_pre != 0 && y_pre != 0){
                x = area.getX() - x_pre;
                y = area.getY() - y_pre;
                dis_d += Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
            }
            x_pre = area.getX();
            y_pre = area.getY();
        }

        // Divided by 30000 but not cut off, so nearer candidates still compare smaller.
        return dis_d / 30000.0;
    }
}
