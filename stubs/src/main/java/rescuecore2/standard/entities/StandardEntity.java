/*
 * Stand-in for the simulator's standard entity (not the real library).
 */
package rescuecore2.standard.entities;

import rescuecore2.worldmodel.AbstractEntity;
import rescuecore2.worldmodel.EntityID;

/**
 * Holds the type fixed at construction; toString prints type then ID.
 */
public abstract class StandardEntity extends AbstractEntity {
    private final StandardEntityURN urn;

    protected StandardEntity(EntityID id, StandardEntityURN urn) {
        super(id);
        this.urn = urn;
    }

    public StandardEntityURN getStandardURN() {
        return urn;
    }

    @Override
    public String toString() {
        return urn + "(" + getID() + ")";
    }
}
