/*
 * Stand-in for the agent framework's Dijkstra path planning (not the real library): the shortest
 * path over area neighbours, weighted by the distance between area centres, to the nearest of the
 * destinations.
 */
package adf.impl.module.algorithm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import adf.core.agent.develop.DevelopData;
import adf.core.agent.info.AgentInfo;
import adf.core.agent.info.ScenarioInfo;
import adf.core.agent.info.WorldInfo;
import adf.core.agent.module.ModuleManager;
import adf.core.component.module.algorithm.PathPlanning;
import rescuecore2.standard.entities.Area;
import rescuecore2.worldmodel.EntityID;

/**
 * Finds, in calc, the cheapest path from the area set by setFrom to whichever destination comes
 * out of the queue first, summing worldInfo distances between neighbouring areas, with ties going
 * to the lower ID; getResult gives it start first, or an empty list if no destination is
 * reachable.
 */
public class DijkstraPathPlanning extends PathPlanning {
    private EntityID from;
    private Set<EntityID> destinations = Set.of();
    private List<EntityID> result = List.of();

    public DijkstraPathPlanning(AgentInfo ai, WorldInfo wi, ScenarioInfo si, ModuleManager mm, DevelopData dd) {
        super(ai, wi, si, mm, dd);
    }

    @Override
    public PathPlanning setFrom(EntityID id) {
        this.from = id;
        return this;
    }

    @Override
    public PathPlanning setDestination(Collection<EntityID> targets) {
        this.destinations = new HashSet<>(targets);
        return this;
    }

    @Override
    public List<EntityID> getResult() {
        return result;
    }

    private record Step(EntityID id, double distance) {
    }

    @Override
    public PathPlanning calc() {
        result = new ArrayList<>();
        Map<EntityID, Double> distances = new HashMap<>(Map.of(from, 0.0));
        Map<EntityID, EntityID> previous = new HashMap<>();
        PriorityQueue<Step> queue = new PriorityQueue<>(Comparator.comparingDouble(Step::distance)
                .thenComparingInt(s -> s.id().getValue()));
        queue.add(new Step(from, 0.0));
        while (!queue.isEmpty()) {
            Step step = queue.poll();
            if (step.distance() > distances.get(step.id())) {
                continue;
            }
            if (destinations.contains(step.id())) {
                for (EntityID id = step.id(); id != null; id = previous.get(id)) {
                    result.add(id);
                }
                Collections.reverse(result);
                break;
            }
            for (EntityID next : ((Area) worldInfo.getEntity(step.id())).getNeighbours()) {
                double distance = step.distance() + worldInfo.getDistance(step.id(), next);
                if (distance < distances.getOrDefault(next, Double.POSITIVE_INFINITY)) {
                    distances.put(next, distance);
                    previous.put(next, step.id());
                    queue.add(new Step(next, distance));
                }
            }
        }
        return this;
    }
}
