/*
 * Stand-in for the agent framework's message (not the real library): sent by radio or by voice.
 */
package adf.core.component.communication;

import rescuecore2.worldmodel.EntityID;

public abstract class CommunicationMessage {
    private final boolean radio;
    private EntityID senderID;

    protected CommunicationMessage(boolean isRadio) {
        this.radio = isRadio;
    }

    public boolean isRadio() {
        return radio;
    }

    public EntityID getSenderID() {
        return senderID;
    }

    /** Host side: set when the message is sent. */
    public void setSenderID(EntityID senderID) {
        this.senderID = senderID;
    }
}
