/*
 * Stand-in for the simulator's entity ID (not the real library): an ID compared by its value.
 */
package rescuecore2.worldmodel;

public final class EntityID {
    private final int value;

    public EntityID(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntityID other && other.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
