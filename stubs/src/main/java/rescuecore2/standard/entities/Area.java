/*
 * Stand-in for the simulator's area (not the real library): a centre point and the areas it
 * joins.
 */
package rescuecore2.standard.entities;

import java.util.ArrayList;
import java.util.List;

import rescuecore2.worldmodel.EntityID;

public abstract class Area extends StandardEntity {
    private final int x;
    private final int y;
    private final List<EntityID> neighbours = new ArrayList<>();

    protected Area(EntityID id, StandardEntityURN urn, int x, int y) {
        super(id, urn);
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public List<EntityID> getNeighbours() {
        return neighbours;
    }
}
