/*
 * Stand-in for the simulator's ambulance team (not the real library).
 */
package rescuecore2.standard.entities;

import rescuecore2.worldmodel.EntityID;

public class AmbulanceTeam extends Human {
    public AmbulanceTeam(EntityID id, EntityID position, Integer hp, Integer buriedness) {
        super(id, StandardEntityURN.AMBULANCE_TEAM, position, hp, buriedness);
    }
}
