/*
 * Stand-in for the agent framework's message manager (not the real library): what an agent sends
 * and receives in a step.
 */
package adf.core.agent.communication;

import java.util.ArrayList;
import java.util.List;

import adf.core.component.communication.CommunicationMessage;

public class MessageManager {
    private final int[] channels;
    private final List<CommunicationMessage> sent = new ArrayList<>();
    private List<CommunicationMessage> received = List.of();
    private int heardAgentHelpCount;

    public MessageManager(int... channels) {
        this.channels = channels;
    }

    /**
     * Every message is kept, repeats too; the framework's addMessage drops a duplicate by default.
     */
    public void addMessage(CommunicationMessage message) {
        sent.add(message);
    }

    public List<CommunicationMessage> getReceivedMessageList() {
        return received;
    }

    /** Calls for help heard this step. */
    public int getHeardAgentHelpCount() {
        return heardAgentHelpCount;
    }

    /** The channels the agent listens on. */
    public int[] getChannels() {
        return channels;
    }

    /** Host side: what the agent sent this step. */
    public List<CommunicationMessage> getSentMessageList() {
        return sent;
    }

    /** Host side: starts a new step with what the agent received and heard. */
    public void nextStep(List<CommunicationMessage> received, int heardAgentHelpCount) {
        sent.clear();
        this.received = received;
        this.heardAgentHelpCount = heardAgentHelpCount;
    }
}
