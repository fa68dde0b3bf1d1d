/*
 * Stand-in for the agent framework's message priorities (not the real library).
 */
package adf.core.agent.communication.standard.bundle;

/**
 * No LOW here; the framework's enum has LOW, NORMAL and HIGH.
 */
public enum StandardMessagePriority {
    NORMAL, HIGH
}
