/*
 * Stand-in for the agent framework's civilian message (not the real library): names a civilian.
 */
package adf.core.agent.communication.standard.bundle.information;

import adf.core.agent.communication.standard.bundle.StandardMessagePriority;
import adf.core.component.communication.CommunicationMessage;
import rescuecore2.standard.entities.Civilian;
import rescuecore2.worldmodel.EntityID;

public class MessageCivilian extends CommunicationMessage {
    private final StandardMessagePriority priority;
    private final EntityID civilianID;

    public MessageCivilian(boolean isRadio, Civilian civilian) {
        this(isRadio, StandardMessagePriority.NORMAL, civilian);
    }

    public MessageCivilian(boolean isRadio, StandardMessagePriority priority, Civilian civilian) {
        super(isRadio);
        this.priority = priority;
        // Only the ID is kept; the library's message also carries the civilian's hp, buriedness,
        // damage and position.
        this.civilianID = civilian.getID();
    }

    /** The civilian the message is about. */
    public EntityID getAgentID() {
        return civilianID;
    }

    @Override
    public String toString() {
        return (isRadio() ? "radio" : "voice") + " civilian " + civilianID + " " + priority;
    }
}
