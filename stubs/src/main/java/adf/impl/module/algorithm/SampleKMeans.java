/*
 * Stand-in for the agent framework's k-means clustering (not the real library): deterministic
 * k-means over the map's areas by their centres, seeded far apart, k being the number of agents of the owner's type,
 * and each of those agents assigned its own cluster, nearest to its position first.
 */
package adf.impl.module.algorithm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import adf.core.agent.develop.DevelopData;
import adf.core.agent.info.AgentInfo;
import adf.core.agent.info.ScenarioInfo;
import adf.core.agent.info.WorldInfo;
import adf.core.agent.module.ModuleManager;
import adf.core.component.module.algorithm.Clustering;
import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.worldmodel.EntityID;

public class SampleKMeans extends Clustering {
    private static final int MAX_ROUNDS = 100;
    private final List<List<EntityID>> clusters = new ArrayList<>();
    private final Map<EntityID, Integer> index = new HashMap<>();

    public SampleKMeans(AgentInfo ai, WorldInfo wi, ScenarioInfo si, ModuleManager mm, DevelopData dd) {
        super(ai, wi, si, mm, dd);
        List<Area> areas = wi.getAllEntities().stream().filter(Area.class::isInstance).map(Area.class::cast)
                .sorted(Comparator.comparingInt(a -> a.getID().getValue())).collect(Collectors.toList());
        List<EntityID> agents = wi.getEntityIDsOfType(ai.me().getStandardURN()).stream()
                .sorted(Comparator.comparingInt(EntityID::getValue)).collect(Collectors.toList());
        int k = Math.max(1, agents.size());
        // Seeds: the area of the lowest ID, then each time the area farthest from the seeds so far.
        double[][] centres = new double[k][];
        for (int i = 0; i < k; i++) {
            int seeded = i;
            Area seed = i == 0 ? areas.get(0) : areas.stream().max(Comparator.comparingDouble(a -> Arrays.stream(centres, 0, seeded)
                    .mapToDouble(c -> distance(c, a)).min().getAsDouble())).get();
            centres[i] = new double[] {seed.getX(), seed.getY()};
        }
        for (int round = 0; round < MAX_ROUNDS; round++) {
            clusters.clear();
            for (int i = 0; i < k; i++) {
                clusters.add(new ArrayList<>());
            }
            for (Area area : areas) {
                clusters.get(nearest(centres, area, List.of())).add(area.getID());
            }
            boolean moved = false;
            for (int i = 0; i < k; i++) {
                List<Area> members = clusters.get(i).stream().map(id -> (Area) wi.getEntity(id)).collect(Collectors.toList());
                if (members.isEmpty()) {
                    continue;
                }
                double[] mean = {members.stream().mapToInt(Area::getX).average().getAsDouble(),
                        members.stream().mapToInt(Area::getY).average().getAsDouble()};
                moved |= mean[0] != centres[i][0] || mean[1] != centres[i][1];
                centres[i] = mean;
            }
            if (!moved) {
                break;
            }
        }
        for (int i = 0; i < k; i++) {
            for (EntityID id : clusters.get(i)) {
                index.put(id, i);
            }
        }
        List<Integer> taken = new ArrayList<>();
        for (EntityID agent : agents) {
            int cluster = nearest(centres, (Area) wi.getPosition(agent), taken.size() < k ? taken : List.of());
            taken.add(cluster);
            index.put(agent, cluster);
        }
    }

    /** The nearest centre to the area, leaving out the ones skipped; ties go to the lower index. */
    private static int nearest(double[][] centres, Area area, List<Integer> skipped) {
        int best = -1;
        for (int i = 0; i < centres.length; i++) {
            if (!skipped.contains(i) && (best < 0 || distance(centres[i], area) < distance(centres[best], area))) {
                best = i;
            }
        }
        return best;
    }

    private static double distance(double[] centre, Area area) {
        return Math.hypot(centre[0] - area.getX(), centre[1] - area.getY());
    }

    @Override
    public int getClusterNumber() {
        return clusters.size();
    }

    @Override
    public int getClusterIndex(EntityID id) {
        return index.getOrDefault(id, -1);
    }

    @Override
    public Collection<StandardEntity> getClusterEntities(int index) {
        return getClusterEntityIDs(index).stream().map(worldInfo::getEntity).collect(Collectors.toList());
    }

    /** A fresh, modifiable collection; empty for an index that names no cluster. */
    @Override
    public Collection<EntityID> getClusterEntityIDs(int index) {
        return index >= 0 && index < clusters.size() ? new ArrayList<>(clusters.get(index)) : new ArrayList<>();
    }
}
