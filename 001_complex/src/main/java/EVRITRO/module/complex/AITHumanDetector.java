/*
 * Picks the living, buried civilian nearest to the agent as the target; calc() recomputes it from
 * scratch on each call, and getTarget() returns the last result.
 */
package EVRITRO.module.complex;

import adf.core.agent.develop.DevelopData;
import adf.core.agent.info.AgentInfo;
import adf.core.agent.info.ScenarioInfo;
import adf.core.agent.info.WorldInfo;
import adf.core.agent.module.ModuleManager;
import adf.core.component.module.complex.HumanDetector;

import java.util.Collection;

import rescuecore2.standard.entities.Civilian;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.worldmodel.EntityID;

public class AITHumanDetector extends HumanDetector {
    /**
     * Null until calc() runs, or when no living buried civilian is known.
     */
    private EntityID result;

    public AITHumanDetector(AgentInfo ai, WorldInfo wi, ScenarioInfo si, ModuleManager mm, DevelopData dd) {
        super(ai, wi, si, mm, dd);
    }

    @Override
    public EntityID getTarget() {
        return this.result;
    }

    /**
     * Skips civilians whose HP is undefined or zero and counts only those whose buriedness is
     * defined and above zero; distance is the straight-line world distance from the agent's
     * entity, and the result is null when none qualify.
     */
    @Override
    public HumanDetector calc() {
        EntityID me = this.agentInfo.getID();
        Collection<EntityID> ids = this.worldInfo.getEntityIDsOfType(StandardEntityURN.CIVILIAN);
        EntityID nearestID = null;
        double nearestDistance = Double.POSITIVE_INFINITY;
        for (EntityID id : ids) {
            StandardEntity entity = this.worldInfo.getEntity(id);
            Civilian civilian = (Civilian) entity;
            boolean isAlive = civilian.isHPDefined() && civilian.getHP() > 0;
            if (!isAlive) continue;
            boolean isBury = civilian.isBuriednessDefined() && civilian.getBuriedness() > 0;
            if (isBury) {
                double distance = this.worldInfo.getDistance(me, id);
                if (distance < nearestDistance) {
                    nearestID = id;
                    nearestDistance = distance;
                }
            }
        }
        this.result = nearestID;
        return this;
    }
}
