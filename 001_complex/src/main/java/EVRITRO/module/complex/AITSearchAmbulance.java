/*
 * Chooses search targets for the agent. Candidates start as the non-refuge buildings of its
 * cluster, and a neighbouring cluster supplies more once they run out. Unsearched buildings within
 * voice range are added whenever a non-agent is heard on channel 0. Each step updateInfo marks the
 * current position searched and drops it from the candidates. calc then keeps an unreached target,
 * or asks path planning for a route to the candidates and takes the route's end; when no route is
 * found, a random candidate is taken. Received civilian messages are only printed.
 */
package EVRITRO.module.complex;

import adf.core.agent.communication.MessageManager;
import adf.core.agent.communication.standard.bundle.information.MessageCivilian;
import adf.core.agent.develop.DevelopData;
import adf.core.agent.info.AgentInfo;
import adf.core.agent.info.ScenarioInfo;
import adf.core.agent.info.WorldInfo;
import adf.core.agent.module.ModuleManager;
import adf.core.component.module.algorithm.Clustering;
import adf.core.component.module.algorithm.PathPlanning;
import adf.core.component.module.complex.Search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import rescuecore2.messages.Command;
import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.standard.messages.AKSpeak;
import rescuecore2.worldmodel.AbstractEntity;
import rescuecore2.worldmodel.EntityID;

public class AITSearchAmbulance extends Search{
	private EntityID result;

	private Clustering clustering;

	private Set<EntityID> candidates = new HashSet<>();
	private Set<EntityID> searched = new HashSet<>();
	private PathPlanning pathPlanning;
	/**
	 * IDs of every agent and centre known when the constructor runs; calc ignores heard speakers
	 * found in this set.
	 */
	private Set<EntityID> agents = new HashSet<>();
	List<EntityID> cluster_list = new ArrayList<>();

	public AITSearchAmbulance(AgentInfo ai, WorldInfo wi, ScenarioInfo si, ModuleManager mm, DevelopData dd)
	{
		super(ai, wi, si, mm, dd);
String clusteringKey = "SampleSearch.Clustering";
		
		switch (ai.me().getStandardURN()) {
        case FIRE_BRIGADE:
            clusteringKey = clusteringKey + ".Fire";
            break;
        case AMBULANCE_TEAM:
            clusteringKey = clusteringKey + ".Ambulance";
            break;
        case POLICE_FORCE:
            clusteringKey = clusteringKey + ".Police";
            break;
		default:
			break;
		}
		clustering = mm.getModule(clusteringKey, "adf.impl.module.algorithm.SampleKMeans");
		
		this.registerModule(this.clustering);

		// Path planning module used by calc to route from the current position to the candidate
		// set.
		this.pathPlanning = mm.getModule("SampleSearch.PathPlanning.Ambulance", "adf.impl.module.algorithm.DijkstraPathPlanning");
		this.registerModule(this.pathPlanning);

		agents.addAll(worldInfo.getEntityIDsOfType(StandardEntityURN.FIRE_BRIGADE));
		agents.addAll(worldInfo.getEntityIDsOfType(StandardEntityURN.POLICE_FORCE));
		agents.addAll(worldInfo.getEntityIDsOfType(StandardEntityURN.AMBULANCE_TEAM));

		agents.addAll(worldInfo.getEntityIDsOfType(StandardEntityURN.FIRE_STATION));
		agents.addAll(worldInfo.getEntityIDsOfType(StandardEntityURN.POLICE_OFFICE));
		agents.addAll(worldInfo.getEntityIDsOfType(StandardEntityURN.AMBULANCE_CENTRE));


	}

	public EntityID getTarget() {
		return result;
	}

	@Override
	public Search updateInfo(MessageManager messageManager) {
		super.updateInfo(messageManager);
		// Later calls counted by getCountUpdateInfo return at once, so the bookkeeping below runs
		// only on the first counted call.
		if (this.getCountUpdateInfo() > 1) {
			return this;
		}
		updateSearched();
		updateCandidate();
		// The channel list and the civilian messages' sender IDs are only logged; they do not
		// change the candidates.
		System.out.println("AITSearchAmbulance: getChannels: " + Arrays.toString(messageManager.getChannels()));
		messageManager.getReceivedMessageList().stream()
				.filter(MessageCivilian.class::isInstance)
				.map(MessageCivilian.class::cast)
				.forEach(m -> {
					System.out.println("AITSearchAmbulance: getAgentID: " + m.getAgentID());
					System.out.println("AITSearchAmbulance: getSenderID: " + m.getSenderID());
				});
		if (candidates.isEmpty()) {
			initCandidates();
		}
		return this;
	}

	@Override
	public Search calc() {
		EntityID myID = this.agentInfo.getID();
		EntityID nearestID = null;
		int nearest = Integer.MAX_VALUE;
		// A target that has not been reached yet is kept, so heard voices and new clusters only
		// take effect once the agent arrives.
		if(result != null && !isReach()){
			return this;
		}
		if(candidates.isEmpty()){
			// Runs when candidates are still empty after updateInfo, for example when the own
			// cluster held no non-refuge building; only buildings that are not refuges are added.
			if(clustering != null){
				System.out.println("[Ambulance] new cluster");
				int idx = clustering.getClusterIndex(myID);
				// Takes the next cluster if there is one, otherwise the previous one, otherwise a
				// random one. With 5 clusters, index 3 goes to 4 and index 4 goes to 3. With 1
				// cluster, index 0 picks at random.
				if(this.clustering.getClusterNumber() > idx + 1 ){
					candidates.addAll(this.clustering.getClusterEntityIDs(idx + 1).stream()
					.filter(e1 -> this.worldInfo.getEntity(e1) instanceof Building)
					 .filter(e1 -> !this.worldInfo.getEntityIDsOfType(StandardEntityURN.REFUGE).contains(e1))
					 .collect(Collectors.toList()));
				}
				else if(idx > 0){
					candidates.addAll(this.clustering.getClusterEntityIDs(idx - 1).stream()
					.filter(e1 -> this.worldInfo.getEntity(e1) instanceof Building)
					 .filter(e1 -> !this.worldInfo.getEntityIDsOfType(StandardEntityURN.REFUGE).contains(e1))
					 .collect(Collectors.toList()));
				}
				else{
					// Math.random times the cluster count, truncated, gives an index from 0 to the
					// count minus 1.
					candidates.addAll(this.clustering.getClusterEntityIDs((int)(Math.random() * this.clustering.getClusterNumber())).stream()
					.filter(e1 -> this.worldInfo.getEntity(e1) instanceof Building)
					 .filter(e1 -> !this.worldInfo.getEntityIDsOfType(StandardEntityURN.REFUGE).contains(e1))
					 .collect(Collectors.toList()));
				}
			}
		}
		// エージェント以外の声が聞こえたら、声の届く範囲内の自クラスターの未探索建物を候補に追加
		Collection<Command> commands = agentInfo.getHeard();
		for(Command command : commands) {
            // Only AKSpeak messages on channel 0 from senders outside agents count; each such
            // message adds the same buildings again, and the set absorbs the duplicates.
            if (!(command instanceof AKSpeak speak)) {
                continue;
            }
            if (speak.getChannel() != 0) {
                continue;
            }
            EntityID sender = speak.getAgentID();
            if (agents.contains(sender)) {
                continue;
            }
            // The range is the configured comms.channels.0.range around the agent; a building is
            // kept only if it is not a refuge, lies in the agent's own cluster and is not yet
            // searched.
            Collection<EntityID> canHeardEntities = this.worldInfo.getObjectIDsInRange(myID, this.scenarioInfo.getRawConfig().getIntValue("comms.channels.0.range"))
                    .stream()
                    .filter(e -> this.worldInfo.getEntity(e) instanceof Building)
       				 .filter(e -> !this.worldInfo.getEntityIDsOfType(StandardEntityURN.REFUGE).contains(e))
					 .filter(e -> this.clustering.getClusterEntityIDs(this.clustering.getClusterIndex(myID)).contains(e))
					 .filter(e -> !this.searched.contains(e))
                    .collect(Collectors.toList());
			candidates.addAll(canHeardEntities);
        }
		// The route starts at the current position and may end at any candidate; its last node
		// becomes the target.
		this.pathPlanning.setFrom(agentInfo.getPosition());
		this.pathPlanning.setDestination(candidates);
		List<EntityID> path = this.pathPlanning.calc().getResult();
		// An empty path falls back to a random pick among the candidates.
		if(path.size() > 0){
			result = path.get(path.size() - 1);
		}
		else{
			int i = 0;
			// Walks the set until the counter equals rand, so with 4 candidates and rand 2 the
			// third in iteration order is taken; with no candidates the loop does not run and
			// result keeps its old value.
			int rand = (int)  (Math.random() * candidates.size());
			for(EntityID e : candidates){
				result = e;
				if(i == rand){
					break;
				}
				i++;
			}
		}
		
		return this;
	}

	public boolean isReach(){
		EntityID nowPosition = this.agentInfo.getPosition();
		// Compares the current position with result only, by the numeric ID value.
		return (nowPosition.getValue() == this.result.getValue());
	}

	public boolean isReach(EntityID target){
		// A target that is already searched counts as reached; otherwise the test is against
		// result, not against target.
		if(searched.contains(target)){
			return true;
		}
		else{
			return isReach();
		}
	}

	public void addSearched(EntityID positionId){
		searched.add(positionId);
	}

	public void updateSearched(){
		EntityID position = this.agentInfo.getPosition(); 
		searched.add(position);
	}

	public void updateCandidate(){
		EntityID position = this.agentInfo.getPosition(); 
		candidates.remove(position);
	}

	public void initCandidates(){
		EntityID me = this.agentInfo.getID();
		int idx = clustering.getClusterIndex(me);
		Collection<EntityID> ret = clustering.getClusterEntityIDs(idx);
		List<EntityID> notBuilding = this.worldInfo.getAllEntities().stream()
				.filter(b -> !(b instanceof Building ))
				.map(AbstractEntity::getID)
				.collect(Collectors.toList());
		List<EntityID> refuges = this.worldInfo.getEntitiesOfType(StandardEntityURN.REFUGE).stream()
				.map(AbstractEntity::getID)
				.collect(Collectors.toList());
		// Cuts the cluster down to buildings that are not refuges, then restarts the searched set
		// from the current position.
		ret.removeAll(notBuilding);
		ret.removeAll(refuges);
		candidates = new HashSet<>(ret); 
		searched.clear();
		updateSearched();
		updateCandidate();
	}
}
