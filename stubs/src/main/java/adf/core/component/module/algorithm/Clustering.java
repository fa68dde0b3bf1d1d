/*
 * Stand-in for the agent framework's clustering (not the real library).
 */
package adf.core.component.module.algorithm;

import java.util.Collection;

import adf.core.agent.develop.DevelopData;
import adf.core.agent.info.AgentInfo;
import adf.core.agent.info.ScenarioInfo;
import adf.core.agent.info.WorldInfo;
import adf.core.agent.module.ModuleManager;
import adf.core.component.module.AbstractModule;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.worldmodel.EntityID;

public abstract class Clustering extends AbstractModule {
    public Clustering(AgentInfo ai, WorldInfo wi, ScenarioInfo si, ModuleManager mm, DevelopData dd) {
        super(ai, wi, si, mm, dd);
    }

    public abstract int getClusterNumber();

    /** The cluster of an area, or the cluster assigned to an agent; -1 for anything else. */
    public abstract int getClusterIndex(EntityID id);

    public int getClusterIndex(StandardEntity entity) {
        return getClusterIndex(entity.getID());
    }

    public abstract Collection<StandardEntity> getClusterEntities(int index);

    public abstract Collection<EntityID> getClusterEntityIDs(int index);
}
