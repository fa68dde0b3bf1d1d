/*
 * Stand-in for the agent framework's agent info (not the real library): who the agent is, where it
 * stands, the current step and what it heard this step.
 */
package adf.core.agent.info;

import java.util.Collection;
import java.util.List;

import rescuecore2.messages.Command;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.worldmodel.EntityID;

public class AgentInfo {
    private final EntityID id;
    private final WorldInfo worldInfo;
    private int time;
    private Collection<Command> heard = List.of();

    public AgentInfo(EntityID id, WorldInfo worldInfo) {
        this.id = id;
        this.worldInfo = worldInfo;
    }

    public EntityID getID() {
        return id;
    }

    public StandardEntity me() {
        return worldInfo.getEntity(id);
    }

    public EntityID getPosition() {
        return ((Human) me()).getPosition();
    }

    public int getTime() {
        return time;
    }

    public Collection<Command> getHeard() {
        return heard;
    }

    /** Host side: starts a new step with what the agent heard in it. */
    public void nextStep(int time, Collection<Command> heard) {
        this.time = time;
        this.heard = heard;
    }
}
