/*
 * Stand-in for the simulator's speak command (not the real library): who spoke, on which channel.
 */
package rescuecore2.standard.messages;

import rescuecore2.messages.Command;
import rescuecore2.worldmodel.EntityID;

public class AKSpeak extends Command {
    private final EntityID agentID;
    private final int channel;

    /**
     * Unlike the simulator's version, this takes no time or message content.
     */
    public AKSpeak(EntityID agentID, int channel) {
        this.agentID = agentID;
        this.channel = channel;
    }

    public EntityID getAgentID() {
        return agentID;
    }

    public int getChannel() {
        return channel;
    }
}
