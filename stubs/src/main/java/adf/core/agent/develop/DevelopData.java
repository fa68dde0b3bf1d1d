/*
 * Stand-in for the agent framework's development data (not the real library): holds nothing.
 */
package adf.core.agent.develop;

public class DevelopData {
}
