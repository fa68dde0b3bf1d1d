/*
 * Stand-in for the simulator's agent command (not the real library).
 */
package rescuecore2.messages;

public abstract class Command {
}
