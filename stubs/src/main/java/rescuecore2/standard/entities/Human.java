/*
 * Stand-in for the simulator's human (not the real library): the area it stands in, and its hp and
 * buriedness, either of which may be undefined (null).
 */
package rescuecore2.standard.entities;

import rescuecore2.worldmodel.EntityID;

public abstract class Human extends StandardEntity {
    private EntityID position;
    private final Integer hp;
    private Integer buriedness;

    protected Human(EntityID id, StandardEntityURN urn, EntityID position, Integer hp, Integer buriedness) {
        super(id, urn);
        this.position = position;
        this.hp = hp;
        this.buriedness = buriedness;
    }

    public EntityID getPosition() {
        return position;
    }

    public void setPosition(EntityID position) {
        this.position = position;
    }

    public boolean isHPDefined() {
        return hp != null;
    }

    public int getHP() {
        return hp;
    }

    public boolean isBuriednessDefined() {
        return buriedness != null;
    }

    public int getBuriedness() {
        return buriedness;
    }

    public void setBuriedness(int buriedness) {
        this.buriedness = buriedness;
    }
}
