/*
 * Stand-in for the agent framework's world info (not the real library): one agent's view of the
 * shared world. A human is located at the centre of the area it stands in.
 */
package adf.core.agent.info;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.worldmodel.AbstractEntity;
import rescuecore2.worldmodel.ChangeSet;
import rescuecore2.worldmodel.EntityID;

public class WorldInfo {
    private final Map<EntityID, StandardEntity> entities;
    private ChangeSet changed = new ChangeSet(List.of());

    public WorldInfo(Map<EntityID, StandardEntity> entities) {
        this.entities = entities;
    }

    public StandardEntity getEntity(EntityID id) {
        return entities.get(id);
    }

    public Collection<StandardEntity> getAllEntities() {
        return entities.values();
    }

    public Collection<StandardEntity> getEntitiesOfType(StandardEntityURN urn) {
        return entities.values().stream().filter(e -> e.getStandardURN() == urn).collect(Collectors.toList());
    }

    public Collection<EntityID> getEntityIDsOfType(StandardEntityURN urn) {
        return getEntitiesOfType(urn).stream().map(AbstractEntity::getID).collect(Collectors.toList());
    }

    /** The area a human stands in. */
    public StandardEntity getPosition(EntityID humanID) {
        return entities.get(((Human) entities.get(humanID)).getPosition());
    }

    public double getDistance(EntityID first, EntityID second) {
        Area a = location(first);
        Area b = location(second);
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
    }

    /** Every entity whose location lies within the given straight-line distance. */
    public Collection<EntityID> getObjectIDsInRange(EntityID id, int range) {
        return entities.keySet().stream().filter(other -> getDistance(id, other) <= range).collect(Collectors.toList());
    }

    public Collection<EntityID> getObjectIDsInRange(StandardEntity entity, int range) {
        return getObjectIDsInRange(entity.getID(), range);
    }

    public ChangeSet getChanged() {
        return changed;
    }

    /** Host side: what the agent perceived this step. */
    public void setChanged(ChangeSet changed) {
        this.changed = changed;
    }

    private Area location(EntityID id) {
        StandardEntity entity = entities.get(id);
        return (Area) (entity instanceof Human human ? entities.get(human.getPosition()) : entity);
    }
}
