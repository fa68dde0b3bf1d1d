/*
 * Stand-in for the simulator's building (not the real library): brokenness may be undefined (null).
 */
package rescuecore2.standard.entities;

import rescuecore2.worldmodel.EntityID;

public class Building extends Area {
    private final Integer brokenness;

    public Building(EntityID id, int x, int y, Integer brokenness) {
        this(id, StandardEntityURN.BUILDING, x, y, brokenness);
    }

    protected Building(EntityID id, StandardEntityURN urn, int x, int y, Integer brokenness) {
        super(id, urn, x, y);
        this.brokenness = brokenness;
    }

    public boolean isBrokennessDefined() {
        return brokenness != null;
    }

    public int getBrokenness() {
        return brokenness;
    }
}
