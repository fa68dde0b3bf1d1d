/*
 * Chooses buildings for an agent to visit within its own cluster, taking the nearest by path each
 * time. updateInfo() marks the current position as searched and drops it from the candidates,
 * refilling the candidates from the agent's cluster when they run out. calc() keeps the current
 * target until the agent stands on it, then takes the candidate with the shortest path distance. A
 * refill resets the searched set, so a cluster is searched again once it is exhausted.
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

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.worldmodel.AbstractEntity;
import rescuecore2.worldmodel.EntityID;

public class AITPoliceSearch extends Search{
    private EntityID result;

    private Clustering clustering;
    /**
     * Buildings still to visit, excluding refuges; a candidate is removed only when the agent
     * stands on it.
     */
    private Set<EntityID> candidates = new HashSet<>();
    /**
     * Positions the agent has occupied since candidates were last refilled.
     */
    private Set<EntityID> searched   = new HashSet<>();

    List<EntityID> cluster_list = new ArrayList<>();



    public AITPoliceSearch(AgentInfo ai, WorldInfo wi, ScenarioInfo si, ModuleManager mm, DevelopData dd) {
        super(ai, wi, si, mm, dd);

        // The suffix follows the agent type; any other type keeps the base key.
        String clusteringKey = "SampleSearch.Clustering";
        switch (ai.me().getStandardURN()) {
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
        registerModule(this.clustering);

    }
    @Override
    public EntityID getTarget() {
        return this.result;
    }

    @Override
    public Search updateInfo(MessageManager messageManager) {
        super.updateInfo(messageManager);
        // Returns early on repeat calls as counted by getCountUpdateInfo, so the updates below run
        // only on the first.
        if (this.getCountUpdateInfo() > 1) {
            return this;
        }
        this.updateSearched();
        this.updateCandidate();
        if (this.candidates.isEmpty()) {
            this.initCandidates();
        }
        return this;
    }

    @Override
    public Search calc(){
        // isReach() needs a non-null result, which the first check ensures; an unreached target is
        // kept.
        if(this.result != null && !this.isReach()){
            return this;
        }
        // Plans a full path from the current position for every candidate; null when no candidates
        // remain.
        this.result = this.candidates.stream().min(Comparator.comparing(i->this.getPathDistance(this.agentInfo.getPosition(),i))).orElse(null);

        return this;
    }

    /**
     * True only when the agent stands on the current result.
     */
    public boolean isReach() {
        EntityID now_position = agentInfo.getPosition();
        if (now_position.getValue() == this.result.getValue()) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * True if id was searched; otherwise falls back to isReach(), which compares the position with
     * the result, not with id.
     */
    public boolean isReach(EntityID id) {
        if(this.searched.contains(id)){
            return true;
        }

        return this.isReach();
    }

    public void addSearched(EntityID id) {
        this.searched.add(id);
    }

    public void updateSearched() {
        EntityID now_position = this.agentInfo.getPosition();

        this.searched.add(now_position);
    }

    public void updateCandidate(){
        EntityID now_position = this.agentInfo.getPosition();

        this.candidates.remove(now_position);
    }

    public void initCandidates() {


        EntityID me= this.agentInfo.getID();
        // The cluster is looked up by the agent's ID.
        int idx = this.clustering.getClusterIndex(me);

        Collection<EntityID> ret = this.clustering.getClusterEntityIDs(idx);

        // Non-building entities and refuges are removed from the cluster's IDs before they become
        // the candidate set.
        List<EntityID> not_building = this.worldInfo.getAllEntities().stream().filter(b -> !(b instanceof Building)).map(AbstractEntity::getID).collect(Collectors.toList());
        List<EntityID> refuges = this.worldInfo.getEntitiesOfType(StandardEntityURN.REFUGE).stream().map(AbstractEntity::getID).collect(Collectors.toList());
        ret.removeAll(not_building);
        ret.removeAll(refuges);
        this.candidates = new HashSet<>(ret);
        // Clearing searched and then marking the current position restarts the search and drops
        // that position from the fresh candidates.
        this.searched.clear();
        this.updateSearched();
        this.updateCandidate();
    }

    // Sums the straight-line distances between consecutive areas of the path
    private double getPathDistance(EntityID sourceID,EntityID destinationID){
        // The module is fetched from the module manager on each call.
        PathPlanning pp = this.moduleManager.getModule("SampleRoadDetector.PathPlanning","adf.impl.module.algorithm.DijkstraPathPlanning");
        List<EntityID> path = pp.setFrom(sourceID).setDestination(destinationID).calc().getResult();
        List<Area> areas = new ArrayList<>();
        for (EntityID id : path) {
            StandardEntity entity = this.worldInfo.getEntity(id);
            // IDs that are not areas add no distance.
            if (!(entity instanceof Area)) continue;
            Area area = (Area) entity;
            areas.add(area);
        }
        double x = 0.0;
        double x_pre = 0.0;
        double y = 0.0;
        double y_pre = 0.0;

        double dis_d = 0.0;

        for (Area area : areas) {
            // The first area only sets the previous point, since both previous coordinates start
            // at 0.0; a pair is also skipped whenever the previous area has x or y equal to 0.0.
            // For example, areas at (1000,1000) then (4000,5000) add 5000, giving about 0.167
            // after division by 30000.
            if(x_pre != 0.0 && y_pre != 0.0){
                x = area.getX() - x_pre;
                y = area.getY() - y_pre;
                dis_d += Math.sqrt(Math.pow(x,2)+Math.pow(y,2));
            }
            x_pre=area.getX();
            y_pre=area.getY();
        }
        // Divided by 30000 but not cut off, so nearer candidates still compare smaller.
        return dis_d/30000.0;
    }
}
