/*
 * Stand-in for the simulator's change set (not the real library): the entities an agent perceived
 * this step.
 */
package rescuecore2.worldmodel;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ChangeSet {
    private final Set<EntityID> changed;

    public ChangeSet(Collection<EntityID> changed) {
        this.changed = new HashSet<>(changed);
    }

    public Set<EntityID> getChangedEntities() {
        return changed;
    }
}
