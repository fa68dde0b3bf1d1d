/*
 * Chooses buildings for a fire brigade to visit while searching, one target at a time. preparate()
 * takes the agent's own cluster from the clustering module. Each cycle, updateInfo() narrows the
 * priority buildings after a heard call for help and reports unburied civilians at the agent's
 * building. It also prunes buildings seen unbroken and moves to the nearest unsearched cluster
 * once the current one is empty. calc() keeps the current target until it is reached, then takes
 * the path-nearest priority building, or else the path-nearest cluster building. searchedEntityIDs
 * records visited and unbroken buildings, which are dropped when new priority and cluster sets are
 * built.
 */
package EVRITRO.module.complex;

import adf.core.agent.communication.MessageManager;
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

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Civilian;
import rescuecore2.standard.entities.FireBrigade;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.worldmodel.AbstractEntity;
import rescuecore2.worldmodel.EntityID;

public class AITFBSearch extends Search {

    /**
     * Current search target; null when both target sets were empty at the last choice.
     */
    private EntityID result;

    private Clustering     clustering;
    private PathPlanning pathPlanning;

    /**
     * Index of the cluster being searched; set in preparate() and replaced whenever the cluster
     * set empties.
     */
    private int clusterIndex;

    /**
     * Remaining non-refuge buildings of the current cluster; getNextTarget() removes each one as
     * it is chosen.
     */
    private Set<EntityID> cluster = new HashSet<>();

    /**
     * Areas the agent has stood on, plus buildings seen with zero brokenness; a target in here
     * counts as reached.
     */
    private Set<EntityID> searchedEntityIDs           = new HashSet<>();

    /**
     * Cluster indexes already exhausted, which getNextClusterIndex() skips.
     */
    private Set<Integer> searchedClusterIndex = new HashSet<>();

    /**
     * Buildings near a heard call for help; they take precedence over the cluster in
     * getNextTarget().
     */
    private Set<EntityID> priorityBuildings = new HashSet<>();

    /**
     * Radius around the agent, read from the config of channel 0, used to find buildings near a
     * heard call for help.
     */
    private int voiceRange;
    /**
     * Civilians already reported, so each is sent at most once.
     */
    List<EntityID> sentBuriedCivilianIDs = new ArrayList<>();

    public AITFBSearch(AgentInfo ai, WorldInfo wi, ScenarioInfo si, ModuleManager mm, DevelopData dd) {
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
        // All three modes load the same path planning module; its preparate() is called by hand in
        // preparate(), since it is not passed to registerModule.
        switch (si.getMode()) {
            case PRECOMPUTATION_PHASE:
                pathPlanning = moduleManager.getModule("ActionTransport.PathPlanning", "adf.impl.module.algorithm.DijkstraPathPlanning");
                break;
            case PRECOMPUTED:
                pathPlanning = moduleManager.getModule("ActionTransport.PathPlanning", "adf.impl.module.algorithm.DijkstraPathPlanning");
                break;
            case NON_PRECOMPUTE:
                pathPlanning = moduleManager.getModule("ActionTransport.PathPlanning", "adf.impl.module.algorithm.DijkstraPathPlanning");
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
    public AITFBSearch preparate() {
        super.preparate();
        // Setup runs on the first call only; later calls return after the superclass step.
        if (this.getCountPreparate() > 1) {
            return this;
        }
        this.pathPlanning.preparate();
        // The agent's own cluster supplies the first set of buildings to search.
        this.clusterIndex = this.clustering.getClusterIndex(this.agentInfo.me());
        this.cluster = this.getNextCluster(this.clusterIndex);
        this.voiceRange = this.scenarioInfo.getRawConfig().getIntValue("comms.channels.0.range");
        return this;
    }

    @Override
    public Search updateInfo(MessageManager messageManager) {
        super.updateInfo(messageManager);
        // When a call for help is heard, narrow the priority buildings down to those within voice range
        if (messageManager.getHeardAgentHelpCount()> 0) {
            // Refuges and already reached buildings are dropped before the set is merged below.
            Set<EntityID> inRangeBuildingIDs = removeAlreadyReachedBuilding(this.worldInfo.getObjectIDsInRange(this.agentInfo.me(), this.voiceRange).stream()
                    .filter(objectID -> this.worldInfo.getEntity(objectID) instanceof Building)
                    .filter(objectID -> !(this.worldInfo.getEntity(objectID) instanceof Refuge))
                    .collect(Collectors.toSet()));
            // The first call seeds the set, and later calls keep only buildings in range each
            // time, e.g. {A,B,C} followed by a call hearing {B,C,D} leaves {B,C}; if the
            // intersection becomes empty, the next call seeds it again.
            if(this.priorityBuildings.isEmpty()){
                this.priorityBuildings.addAll(inRangeBuildingIDs);
            }else{
                this.priorityBuildings.retainAll(inRangeBuildingIDs);
            }
        }
        System.out.println("AITFBSearch: getChannels: " + Arrays.toString(messageManager.getChannels()));

        // The cast assumes the agent is a FireBrigade, and only a position whose type is exactly
        // BUILDING qualifies, so a refuge does not.
        if (this.worldInfo.getEntity(((FireBrigade) this.agentInfo.me()).getPosition()).getStandardURN() == StandardEntityURN.BUILDING) {
            // Reports each civilian once, if it is at the agent's position and its buriedness is
            // known and zero or less.
            this.worldInfo.getEntitiesOfType(StandardEntityURN.CIVILIAN).stream().
                    filter(Civilian.class::isInstance).
                    map(Civilian.class::cast).
                    filter(c -> !this.sentBuriedCivilianIDs.contains(c.getID())).
                    filter(c -> c.getPosition().equals(this.agentInfo.getPosition())).
                    filter(c -> c.isBuriednessDefined()).
                    filter(c -> c.getBuriedness() <= 0).
                    forEach(c -> {
                        // The same civilian is queued twice, with the flag true and then false,
                        // which in ADF's standard messages sends it by radio and by voice.
                        messageManager.addMessage(new MessageCivilian(true, c));
                        messageManager.addMessage(new MessageCivilian(false, c));
                        this.sentBuriedCivilianIDs.add(c.getID());
                    });
        }

        // Standing on an area marks it searched, so a target the agent passes over is treated as
        // reached.
        this.searchedEntityIDs.add(this.agentInfo.getPosition());
        // Both sets are pruned in place against this cycle's changed entities.
        this.priorityBuildings = removeNotBrokenBuilding(this.priorityBuildings);
        this.cluster = removeNotBrokenBuilding(this.cluster);

        // Once the cluster runs out, its index is marked done and the nearest unsearched cluster
        // is loaded, already filtered for unbroken and reached buildings.
        if (this.cluster.isEmpty()) {
            System.out.println("cluster is empty");
            this.searchedClusterIndex.add(this.clusterIndex);
            System.out.println("searchedClusterIndex: " + this.searchedClusterIndex);
            this.clusterIndex = this.getNextClusterIndex();
            this.cluster = removeAlreadyReachedBuilding(removeNotBrokenBuilding(this.getNextCluster(this.clusterIndex)));
        }
        return this;
    }

    @Override
    public Search calc() {
        // A target stays until the agent stands on it or it enters searchedEntityIDs; only then is
        // a new one chosen.
        if (this.result != null && !isReached(this.result)) {
            return this;
        }
        this.result = getNextTarget();
        return this;
    }

    /**
     * Takes from the priority buildings first, then from the cluster, removing the chosen ID so it
     * is not offered again; null when both are empty.
     */
    private EntityID getNextTarget() {
        if (!this.priorityBuildings.isEmpty()) {
            EntityID target = getNearestTarget(this.priorityBuildings);
            this.priorityBuildings.remove(target);
            return target;
        }
        if (!this.cluster.isEmpty()) {
            EntityID target = getNearestTarget(this.cluster);
            this.cluster.remove(target);
            return target;
        }
        System.out.println("AITFBSearch: No target");
        return null;
    }

    private boolean isReached(EntityID target) {
        return this.agentInfo.getPosition().equals(target) || this.searchedEntityIDs.contains(target);
    }

    /**
     * Scores each unsearched cluster by the sum of straight-line distances from its entities to
     * the agent's position, so at equal spread a cluster with fewer entities scores lower; returns
     * -1 when every index is searched.
     */
    private int getNextClusterIndex() {
        int len = this.clustering.getClusterNumber();
        double nearest = Double.MAX_VALUE;
        int nearestIndex = -1;

        for (int i = 0; i < len; ++i) {
            if (!this.searchedClusterIndex.contains(i)) {
                Collection<StandardEntity> cluster = this.clustering.getClusterEntities(i);
                double distance = 0.0d;
                for (StandardEntity entity : cluster) {
                    distance += this.worldInfo.getDistance(entity.getID(), this.agentInfo.getPosition());
                }
                if (distance < nearest) {
                    nearest = distance;
                    nearestIndex = i;
                }
            }
        }
        return nearestIndex;
    }

    /**
     * Keeps only the cluster's buildings that are not refuges.
     */
    private Set<EntityID> getNextCluster(int clusterIndex) {
        return clustering.getClusterEntityIDs(clusterIndex).stream()
                .map(e -> this.worldInfo.getEntity(e))
                .filter(e -> (e instanceof Building))
                .filter(e -> !(e instanceof Refuge))
                .map(AbstractEntity::getID)
                .collect(Collectors.toSet());
    }

    /**
     * Linear scan for the smallest path distance; returns null for an empty set, and on ties keeps
     * the first one met in the set's iteration order.
     */
    private EntityID getNearestTarget(Set<EntityID> targets) {
        EntityID nearestID = null;
        double min_dis     = Double.MAX_VALUE;
        for (EntityID id : targets) {
            double distance = this.getPathDistance(id);
            if (distance < min_dis) {
                nearestID = id;
                min_dis = distance;
            }
        }
        return nearestID;
    }

    /**
     * Adds the distances between consecutive IDs on the planned path and divides by 30000, e.g.
     * legs of 12000 and 18000 give 1.0; a path of zero or one ID gives 0.0.
     */
    private double getPathDistance(EntityID id) {
        EntityID agentPosition = this.agentInfo.getPosition();
        List<EntityID> ids = this.pathPlanning.getResult(agentPosition, id);
        double distance = 0.0;
        for (int i = 0; i < ids.size() - 1; i++) {
            distance += this.worldInfo.getDistance(ids.get(i), ids.get(i+1));
        }
        return distance / 30000.0;
    }

    /**
     * Only entities changed this cycle are checked; a building with brokenness defined as 0 is
     * dropped and marked searched, and the passed set is changed in place and returned.
     */
    private Set<EntityID> removeNotBrokenBuilding(Set<EntityID> targets) {
        for (EntityID id : this.worldInfo.getChanged().getChangedEntities()) {
            StandardEntity entity = this.worldInfo.getEntity(id);
            if (!(entity instanceof Building) || (entity instanceof Refuge)) {
                continue;
            }
            if (targets.contains(id)) {
                Building building = (Building) entity;
                if (building.isBrokennessDefined() && building.getBrokenness() == 0) {
                    targets.remove(id);
                    this.searchedEntityIDs.add(id);
                }
            }
        }
        return targets;
    }

    /**
     * Removes every searched ID from the given set in place and returns that set.
     */
    private Set<EntityID> removeAlreadyReachedBuilding(Set<EntityID> targets) {
        for (EntityID id : this.searchedEntityIDs) {
            targets.remove(id);
        }
        return targets;
    }
}
