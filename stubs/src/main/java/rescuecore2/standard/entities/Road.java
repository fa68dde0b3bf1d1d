/*
 * Stand-in for the simulator's road (not the real library).
 */
package rescuecore2.standard.entities;

import rescuecore2.worldmodel.EntityID;

public class Road extends Area {
    public Road(EntityID id, int x, int y) {
        super(id, StandardEntityURN.ROAD, x, y);
    }
}
