/*
 * Stand-in for the simulator's refuge (not the real library).
 */
package rescuecore2.standard.entities;

import rescuecore2.worldmodel.EntityID;

public class Refuge extends Building {
    public Refuge(EntityID id, int x, int y, Integer brokenness) {
        super(id, StandardEntityURN.REFUGE, x, y, brokenness);
    }
}
