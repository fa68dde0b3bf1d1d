package EVRITRO.module.complex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import adf.core.launcher.Launcher;
import adf.core.launcher.Launcher.Agent;
import rescuecore2.worldmodel.EntityID;

/**
 * Runs this part's modules as the framework joins them: from a module config, on small maps.
 */
class ModulesTest {
    /**
     * Put ahead of every map; each step reads these as voice range and sight. Map lines give kind,
     * ID, x, y, neighbours ('-' for none) and building brokenness; civilian lines give position,
     * HP and buriedness.
     */
    private static final String RANGES = "config comms.channels.0.range 30000\nconfig perception.los.max-distance 30000\n";

    /** Three groups far apart, a cluster each; the left one has a building seen unbroken. */
    static final String THREE_CLUSTERS = """
            road 1 10000 50000 2
            road 2 30000 50000 3
            road 3 50000 50000 21
            building 11 10000 30000 3
            building 12 50000 70000 3
            building 13 30000 70000 2 0
            road 21 200000 50000 31
            building 22 200000 70000 21
            road 31 400000 50000 -
            building 32 400000 70000 31
            firebrigade 101 1
            firebrigade 102 21
            firebrigade 103 31
            """;

    /** A civilian buried in 11 calls from 1 and 2; 12 is in voice range of both, 13 of 1, 15 of 2. */
    static final String CALL_FOR_HELP = """
            road 1 10000 50000 2
            road 2 30000 50000 11,12
            building 11 30000 70000 13,14,15
            building 12 20000 25000 -
            building 13 10000 75000 -
            building 14 30000 90000 -
            building 15 50000 60000 -
            civilian 401 11 5000 1
            firebrigade 101 1
            """;

    static Launcher launch(String moduleConfig, String map) throws IOException {
        // A null config reads config/module.cfg from the working directory, so the tests must run
        // from the module's root.
        return new Launcher(moduleConfig == null ? Files.readString(Path.of("config/module.cfg")) : moduleConfig, RANGES + map);
    }

    /** Steps the launcher and lists what the agent's module targets after each step. */
    static List<Integer> targets(Launcher launcher, int agent, int steps, Function<Agent, EntityID> module) {
        List<Integer> targets = new ArrayList<>();
        for (int i = 0; i < steps; i++) {
            // Read after the step, so the entry is the target chosen in it, with the agent already
            // one area nearer.
            launcher.step();
            EntityID target = module.apply(launcher.getAgent(agent));
            targets.add(target == null ? null : target.getValue());
        }
        return targets;
    }

    static List<Integer> searchTargets(Launcher launcher, int agent, int steps) {
        return targets(launcher, agent, steps, a -> a.search.getTarget());
    }

    static String sent(Launcher launcher, int agent) {
        return launcher.getAgent(agent).messageManager.getSentMessageList().toString();
    }

    @Test
    void humanDetectorTargetsTheNearestBuriedLivingCivilianUntilNoneIsLeft() throws IOException {
        // 11 is nearest, but its civilians are dead, unburied, or of undefined hp or buriedness.
        Launcher launcher = launch(null, """
                road 1 10000 50000 2,11
                road 2 30000 50000 3,12
                road 3 50000 50000 13
                building 11 10000 70000 -
                building 12 30000 70000 -
                building 13 50000 70000 -
                civilian 401 11 0 5
                civilian 402 11 5000 0
                civilian 403 11 - 5
                civilian 404 11 5000
                civilian 405 12 5000 1
                civilian 406 13 5000 1
                firebrigade 101 1
                """);
        // 405 is dug out when 101 reaches 12 in step 2, so step 3 turns to 406, which is dug in
        // step 5. List.of rejects the final null.
        List<Integer> expected = Arrays.asList(405, 405, 406, 406, 406, null);
        assertEquals(expected, targets(launcher, 101, 6, a -> a.detector.getTarget()));
    }

    @Test
    void searchSweepsItsClusterNearestFirstAndReportsAnUnburiedCivilianOnce() throws IOException {
        // From 1, 11 is nearer than 12 in a straight line, but on the way 12 becomes nearer; the
        // refuge 21 is nearest of all.
        Launcher launcher = launch("DefaultTacticsFireBrigade.Search : EVRITRO.module.complex.AITSearch", """
                road 1 10000 50000 2,21
                road 2 30000 50000 3
                road 3 50000 50000 11,12
                building 11 10000 80000 -
                building 12 50000 30000 -
                refuge 21 10000 60000 -
                civilian 401 12 5000 0
                firebrigade 101 1
                """);
        // Gathered every step, since each step clears the sent list.
        List<String> sent = new ArrayList<>();
        List<Integer> targets = targets(launcher, 101, 10, a -> {
            sent.addAll(a.messageManager.getSentMessageList().stream().map(Object::toString).toList());
            return a.search.getTarget();
        });
        // A target is kept until reached: at 2, 12 is 28284 away and 11 is 36056, yet 11 stays.
        assertEquals(List.of(11, 11, 11, 12, 12, 11, 11, 12, 12, 11), targets);
        assertEquals(List.of("radio civilian 401 NORMAL"), sent);
    }

    @Test
    void fireBrigadeSearchGoesByPathDropsUnbrokenBuildingsThenTakesTheNearestCluster() throws IOException {
        // 11 is nearest in a straight line, 13 by path but seen unbroken; then the middle cluster.
        Launcher launcher = launch(null, THREE_CLUSTERS);
        // Summing the legs between centres from 1, 13 is 40000, 12 is 60000 and 11 about 84721.
        assertEquals(List.of(12, 12, 12, 11, 11, 22), searchTargets(launcher, 101, 6));
    }

    @Test
    void fireBrigadeSearchGoesFirstToBuildingsInRangeOfEveryCallAndReportsByRadioAndVoice() throws IOException {
        // After 11, 14 is nearest, then 13 and 15, in range of one call only.
        Launcher launcher = launch("DefaultTacticsFireBrigade.Search : EVRITRO.module.complex.AITFBSearch", CALL_FOR_HELP);
        // 12 lies 26926 from both 1 and 2; 13 is 25000 from 1 only, and 15 is 22361 from 2 only.
        // From 11, 12 is 46098 away and 14 is 20000.
        assertEquals(List.of(11, 11, 12), searchTargets(launcher, 101, 3));
        assertEquals("[radio civilian 401 NORMAL, voice civilian 401 NORMAL]", sent(launcher, 101));
    }

    @Test
    void policeSearchSweepsItsOwnClusterByPathAndStartsAgain() throws IOException {
        // 11 is nearer than 12 in a straight line, but only reached through 4; 32 is the other
        // police's.
        Launcher launcher = launch(null, """
                road 1 10000 50000 2
                road 2 40000 50000 3,12
                road 3 70000 50000 4
                road 4 100000 50000 11,31
                building 11 10000 20000 -
                building 12 40000 80000 -
                road 31 400000 50000 32
                building 32 400000 70000 -
                policeforce 301 1
                policeforce 302 31
                """);
        // 11 is reached in step 6 through 12, 2, 3, 4, 11, so step 7 starts at 12 again.
        assertEquals(List.of(12, 12, 11, 11, 11, 11, 12), searchTargets(launcher, 301, 7));
    }

    /** Ambulance 201's cluster has 11 and 12; 202's only a refuge. */
    static final String AMBULANCES = """
            road 1 10000 50000 2
            road 2 30000 50000 11,12,3
            building 11 10000 30000 -
            building 12 30000 70000 -
            road 3 200000 50000 20
            refuge 20 200000 70000 -
            civilian 401 12 5000 3
            ambulanceteam 201 1
            ambulanceteam 202 3
            """;

    @Test
    void ambulanceSearchHeadsForWhatThePlannerReachesFirstAndTakesAnotherClusterWhenOutOfCandidates() throws IOException {
        // 11 is nearer in a straight line, 12 by path.
        Launcher launcher = launch(null, AMBULANCES);
        launcher.step();
        // From 1, 11 is 20000 away and 12 is 28284; through 2 they are about 48284 and 40000.
        assertEquals(12, launcher.getAgent(201).search.getTarget().getValue());
        // 202's cluster holds only refuge 20, so it takes 201's.
        assertEquals(12, launcher.getAgent(202).search.getTarget().getValue());
    }
}
