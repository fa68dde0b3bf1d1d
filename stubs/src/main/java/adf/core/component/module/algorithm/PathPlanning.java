/*
 * Stand-in for the agent framework's path planning (not the real library).
 */
package adf.core.component.module.algorithm;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import adf.core.agent.develop.DevelopData;
import adf.core.agent.info.AgentInfo;
import adf.core.agent.info.ScenarioInfo;
import adf.core.agent.info.WorldInfo;
import adf.core.agent.module.ModuleManager;
import adf.core.component.module.AbstractModule;
import rescuecore2.worldmodel.EntityID;

public abstract class PathPlanning extends AbstractModule {
    public PathPlanning(AgentInfo ai, WorldInfo wi, ScenarioInfo si, ModuleManager mm, DevelopData dd) {
        super(ai, wi, si, mm, dd);
    }

    public abstract PathPlanning setFrom(EntityID id);

    public abstract PathPlanning setDestination(Collection<EntityID> targets);

    public PathPlanning setDestination(EntityID... targets) {
        return setDestination(Arrays.asList(targets));
    }

    public abstract PathPlanning calc();

    /** The area IDs from start to destination inclusive; empty when there is no path. */
    public abstract List<EntityID> getResult();

    public List<EntityID> getResult(EntityID from, EntityID destination) {
        return setFrom(from).setDestination(destination).calc().getResult();
    }
}
