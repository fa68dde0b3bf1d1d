/*
 * Stand-in for the simulator's fire brigade (not the real library).
 */
package rescuecore2.standard.entities;

import rescuecore2.worldmodel.EntityID;

public class FireBrigade extends Human {
    public FireBrigade(EntityID id, EntityID position, Integer hp, Integer buriedness) {
        super(id, StandardEntityURN.FIRE_BRIGADE, position, hp, buriedness);
    }
}
