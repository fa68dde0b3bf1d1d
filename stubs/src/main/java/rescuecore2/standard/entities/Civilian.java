/*
 * Stand-in for the simulator's civilian (not the real library).
 */
package rescuecore2.standard.entities;

import rescuecore2.worldmodel.EntityID;

public class Civilian extends Human {
    public Civilian(EntityID id, EntityID position, Integer hp, Integer buriedness) {
        super(id, StandardEntityURN.CIVILIAN, position, hp, buriedness);
    }
}
