/*
 * Stand-in for the simulator's entity types (not the real library).
 */
package rescuecore2.standard.entities;

public enum StandardEntityURN {
    ROAD, BUILDING, REFUGE, CIVILIAN, FIRE_BRIGADE, AMBULANCE_TEAM, POLICE_FORCE,
    FIRE_STATION, POLICE_OFFICE, AMBULANCE_CENTRE
}
