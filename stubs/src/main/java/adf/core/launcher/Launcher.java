/*
 * Stand-in for the agent framework's launcher and the simulator's kernel (not the real programs):
 * reads a module config and a map, creates an agent with its modules for each fire brigade,
 * ambulance team and police force, and runs steps. Each step every agent perceives the entities
 * in sight, hears buried civilians in voice range and receives the messages sent the step before;
 * then its modules update and calculate; then it moves one area towards its target, and a fire
 * brigade digs a buried civilian it stands with.
 */
package adf.core.launcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import adf.core.agent.communication.MessageManager;
import adf.core.agent.develop.DevelopData;
import adf.core.agent.info.AgentInfo;
import adf.core.agent.info.ScenarioInfo;
import adf.core.agent.info.WorldInfo;
import adf.core.agent.module.ModuleManager;
import adf.core.component.communication.CommunicationMessage;
import adf.core.component.module.algorithm.PathPlanning;
import adf.core.component.module.complex.HumanDetector;
import adf.core.component.module.complex.Search;
import adf.impl.module.algorithm.DijkstraPathPlanning;
import rescuecore2.config.Config;
import rescuecore2.messages.Command;
import rescuecore2.standard.entities.AmbulanceTeam;
import rescuecore2.standard.entities.Area;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Civilian;
import rescuecore2.standard.entities.FireBrigade;
import rescuecore2.standard.entities.Human;
import rescuecore2.standard.entities.PoliceForce;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.standard.entities.Road;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.messages.AKSpeak;
import rescuecore2.worldmodel.ChangeSet;
import rescuecore2.worldmodel.EntityID;

public class Launcher {
    private static final int VOICE_CHANNEL = 0;
    private static final int RADIO_CHANNEL = 1;
    private static final Map<StandardEntityURN, String> TACTICS = Map.of(
            StandardEntityURN.FIRE_BRIGADE, "DefaultTacticsFireBrigade",
            StandardEntityURN.AMBULANCE_TEAM, "DefaultTacticsAmbulanceTeam",
            StandardEntityURN.POLICE_FORCE, "DefaultTacticsPoliceForce");

    private final Map<EntityID, StandardEntity> entities = new LinkedHashMap<>();
    private final Config config = new Config();
    private final List<Agent> agents = new ArrayList<>();
    private List<CommunicationMessage> lastSent = List.of();
    private int time;

    /** One agent as the framework runs it: its view of the world, its messages and its modules. */
    public static class Agent {
        public final AgentInfo agentInfo;
        public final WorldInfo worldInfo;
        public final MessageManager messageManager;
        public final Search search;
        public final HumanDetector detector;
        private final PathPlanning pathPlanning;

        Agent(Launcher launcher, EntityID id, Map<String, String> moduleConfig) {
            worldInfo = new WorldInfo(launcher.entities);
            agentInfo = new AgentInfo(id, worldInfo);
            messageManager = new MessageManager(VOICE_CHANNEL, RADIO_CHANNEL);
            ScenarioInfo scenarioInfo = new ScenarioInfo(ScenarioInfo.Mode.NON_PRECOMPUTE, launcher.config);
            DevelopData developData = new DevelopData();
            ModuleManager moduleManager = new ModuleManager(moduleConfig, agentInfo, worldInfo, scenarioInfo, developData);
            String tactics = TACTICS.get(agentInfo.me().getStandardURN());
            search = moduleManager.getModule(tactics + ".Search", null);
            detector = moduleManager.getModule(tactics + ".HumanDetector", null);
            pathPlanning = new DijkstraPathPlanning(agentInfo, worldInfo, scenarioInfo, moduleManager, developData);
        }

        /** The detector's target if it has one, else the search's. */
        public EntityID getTarget() {
            return detector != null && detector.getTarget() != null ? detector.getTarget() : search.getTarget();
        }
    }

    /** Builds the world from the map's text and the agents from the module config's text. */
    public Launcher(String moduleConfigText, String mapText) {
        Map<EntityID, List<EntityID>> neighbours = new HashMap<>();
        for (String[] f : lines(mapText)) {
            EntityID id = f[0].equals("config") ? null : new EntityID(Integer.parseInt(f[1]));
            switch (f[0]) {
                case "config" -> config.setValue(f[1], f[2]);
                case "road", "building", "refuge" -> {
                    int x = Integer.parseInt(f[2]);
                    int y = Integer.parseInt(f[3]);
                    Integer brokenness = value(f, 5);
                    put(f[0].equals("road") ? new Road(id, x, y)
                            : f[0].equals("building") ? new Building(id, x, y, brokenness) : new Refuge(id, x, y, brokenness));
                    neighbours.put(id, f[4].equals("-") ? List.of()
                            : Arrays.stream(f[4].split(",")).map(n -> new EntityID(Integer.parseInt(n))).collect(Collectors.toList()));
                }
                case "civilian" -> put(new Civilian(id, new EntityID(Integer.parseInt(f[2])), value(f, 3), value(f, 4)));
                case "firebrigade", "ambulanceteam", "policeforce" -> {
                    EntityID position = new EntityID(Integer.parseInt(f[2]));
                    Integer hp = f.length > 3 ? value(f, 3) : Integer.valueOf(10000);
                    Integer buriedness = f.length > 4 ? value(f, 4) : Integer.valueOf(0);
                    put(f[0].equals("firebrigade") ? new FireBrigade(id, position, hp, buriedness)
                            : f[0].equals("ambulanceteam") ? new AmbulanceTeam(id, position, hp, buriedness)
                            : new PoliceForce(id, position, hp, buriedness));
                }
                default -> throw new IllegalArgumentException("unknown map line: " + String.join(" ", f));
            }
        }
        neighbours.forEach((id, ids) -> ids.forEach(other -> {
            join(id, other);
            join(other, id);
        }));
        Map<String, String> moduleConfig = new HashMap<>();
        for (String[] f : lines(moduleConfigText.replace(":", " "))) {
            moduleConfig.put(f[0], f[1]);
        }
        for (StandardEntity entity : List.copyOf(entities.values())) {
            if (TACTICS.containsKey(entity.getStandardURN())) {
                agents.add(new Agent(this, entity.getID(), moduleConfig));
            }
        }
        for (Agent agent : agents) {
            agent.search.preparate();
            if (agent.detector != null) {
                agent.detector.preparate();
            }
        }
    }

    /** The non-blank lines of a text, without # comments, split at white space. */
    private static List<String[]> lines(String text) {
        return text.lines().map(l -> l.replaceAll("#.*", "").trim()).filter(l -> !l.isEmpty())
                .map(l -> l.split("\\s+")).collect(Collectors.toList());
    }

    /** The number in field i, or null when it is left out or "-". */
    private static Integer value(String[] f, int i) {
        return f.length > i && !f[i].equals("-") ? Integer.valueOf(f[i]) : null;
    }

    private void put(StandardEntity entity) {
        entities.put(entity.getID(), entity);
    }

    private void join(EntityID area, EntityID neighbour) {
        List<EntityID> list = ((Area) entities.get(area)).getNeighbours();
        if (!list.contains(neighbour)) {
            list.add(neighbour);
        }
    }

    public Agent getAgent(int id) {
        return agents.stream().filter(a -> a.agentInfo.getID().getValue() == id).findFirst().orElseThrow();
    }

    public void step() {
        time++;
        int voiceRange = config.getIntValue("comms.channels.0.range");
        int sight = config.getIntValue("perception.los.max-distance");
        for (Agent agent : agents) {
            EntityID me = agent.agentInfo.getID();
            // Sight here is plain straight-line distance through everything; the simulator's
            // line-of-sight perception casts rays that building walls stop, so an agent there can
            // see fewer entities.
            agent.worldInfo.setChanged(new ChangeSet(agent.worldInfo.getObjectIDsInRange(me, sight)));
            List<Command> heard = new ArrayList<>();
            for (StandardEntity entity : agent.worldInfo.getEntitiesOfType(StandardEntityURN.CIVILIAN)) {
                Human civilian = (Human) entity;
                if (civilian.isHPDefined() && civilian.getHP() > 0 && civilian.isBuriednessDefined()
                        && civilian.getBuriedness() > 0 && agent.worldInfo.getDistance(me, civilian.getID()) <= voiceRange) {
                    heard.add(new AKSpeak(civilian.getID(), VOICE_CHANNEL));
                }
            }
            agent.agentInfo.nextStep(time, heard);
            // Radio here reaches every other agent regardless of channel or load, unlike the
            // simulator, where radio goes only to agents subscribed to a channel and each channel
            // has a bandwidth limit.
            agent.messageManager.nextStep(lastSent.stream().filter(m -> !m.getSenderID().equals(me)
                    && (m.isRadio() || agent.worldInfo.getDistance(m.getSenderID(), me) <= voiceRange))
                    .collect(Collectors.toList()), heard.size());
        }
        for (Agent agent : agents) {
            if (agent.detector != null) {
                agent.detector.updateInfo(agent.messageManager);
            }
            agent.search.updateInfo(agent.messageManager);
            if (agent.detector != null) {
                agent.detector.calc();
            }
            agent.search.calc();
        }
        List<CommunicationMessage> sent = new ArrayList<>();
        for (Agent agent : agents) {
            Human me = (Human) agent.agentInfo.me();
            EntityID target = agent.getTarget();
            if (target != null && entities.get(target) instanceof Human human) {
                target = human.getPosition();
            }
            if (target != null) {
                List<EntityID> path = agent.pathPlanning.getResult(me.getPosition(), target);
                if (path.size() > 1) {
                    // One area per step, whatever the distance; the simulator moves a human along
                    // its path by a travel distance per step, which can cross several areas or
                    // stop partway.
                    me.setPosition(path.get(1));
                }
            }
            if (me instanceof FireBrigade) {
                // Digging happens here with no command from the agent; in the simulator buriedness
                // drops only when an agent sends a rescue command for that human.
                entities.values().stream().filter(e -> e instanceof Civilian c && c.getPosition().equals(me.getPosition())
                        && c.isBuriednessDefined() && c.getBuriedness() > 0).findFirst()
                        .ifPresent(e -> ((Human) e).setBuriedness(((Human) e).getBuriedness() - 1));
            }
            agent.messageManager.getSentMessageList().forEach(m -> m.setSenderID(me.getID()));
            sent.addAll(agent.messageManager.getSentMessageList());
        }
        lastSent = sent;
    }

    /** Arguments: module config file, map file, and optionally the number of steps (30). */
    public static void main(String[] args) throws IOException {
        Launcher launcher = new Launcher(Files.readString(Path.of(args[0])), Files.readString(Path.of(args[1])));
        int steps = args.length > 2 ? Integer.parseInt(args[2]) : 30;
        for (int i = 0; i < steps; i++) {
            launcher.step();
            for (Agent agent : launcher.agents) {
                System.out.println("step " + launcher.time + " " + agent.agentInfo.me() + " at " + agent.agentInfo.getPosition()
                        + " search " + agent.search.getTarget()
                        + (agent.detector != null ? " detector " + agent.detector.getTarget() : "")
                        + " sent " + agent.messageManager.getSentMessageList());
            }
        }
    }
}
