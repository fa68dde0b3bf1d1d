/*
 * Stand-in for the simulator's police force (not the real library).
 */
package rescuecore2.standard.entities;

import rescuecore2.worldmodel.EntityID;

public class PoliceForce extends Human {
    public PoliceForce(EntityID id, EntityID position, Integer hp, Integer buriedness) {
        super(id, StandardEntityURN.POLICE_FORCE, position, hp, buriedness);
    }
}
