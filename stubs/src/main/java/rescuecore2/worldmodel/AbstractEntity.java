/*
 * Stand-in for the simulator's entity base (not the real library).
 */
package rescuecore2.worldmodel;

public abstract class AbstractEntity {
    private final EntityID id;

    protected AbstractEntity(EntityID id) {
        this.id = id;
    }

    public EntityID getID() {
        return id;
    }
}
