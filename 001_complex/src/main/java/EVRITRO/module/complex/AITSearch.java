/*
 * Picks the next place for the agent to search. Candidate buildings come from the agent's own
 * cluster, and each position the agent stands on is marked searched. calc picks the closest
 * unsearched candidate and keeps it until the agent stands on it. updateInfo must run before calc
 * each step, because it removes the current position from the candidates and refills them from the
 * cluster once they run out. Fire brigades also report, at most once per civilian, every civilian
 * in their own building whose buriedness is defined and at most zero.
 */
package EVRITRO.module.complex;

import adf.core.agent.communication.MessageManager;
import adf.core.agent.communication.standard.bundle.information.MessageCivilian;
import adf.core.agent.develop.DevelopData;
import adf.core.agent.info.AgentInfo;
import adf.core.agent.info.ScenarioInfo;
import adf.core.agent.info.WorldInfo;
import adf.core.agent.module.ModuleManager;
import adf.core.component.communication.CommunicationMessage;
import adf.core.component.module.algorithm.Clustering;
import adf.core.component.module.complex.Search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Civilian;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.worldmodel.AbstractEntity;
import rescuecore2.worldmodel.EntityID;

public class AITSearch extends Search{
	/**
	 * Current search target; it stays null until calc finds a candidate and is kept across steps
	 * until isReach reports arrival.
	 */
	private EntityID result;

	private Clustering clustering;

	/**
	 * Non-refuge cluster buildings not yet visited; it shrinks as positions are removed and is
	 * rebuilt by initCandidates when empty.
	 */
	private Set<EntityID> candidates = new HashSet<>();
	/**
	 * Every position the agent has stood on since the last initCandidates, roads included, since
	 * updateSearched adds whatever the position is.
	 */
	private Set<EntityID> searched = new HashSet<>();
	List<EntityID> cluster_list = new ArrayList<>();
	/**
	 * IDs already reported by the fire brigade branch of updateInfo, so each civilian is sent at
	 * most once.
	 */
	List<EntityID> sentBuriedCivilianIDs = new ArrayList<>();

	public AITSearch(AgentInfo ai, WorldInfo wi, ScenarioInfo si, ModuleManager mm, DevelopData dd)
	{
		super(ai, wi, si, mm, dd);
// The module key gets a suffix per agent type so each type can have its own clustering; other
// types use the bare key, and SampleKMeans is the default class.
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
		if (candidates.isEmpty()) {
			initCandidates();
		}
		// 消防隊なら以下処理
		if (this.agentInfo.me().getStandardURN() == StandardEntityURN.FIRE_BRIGADE) {
			ArrayList<StandardEntity> civilians = new ArrayList<>(worldInfo.getEntitiesOfType(StandardEntityURN.CIVILIAN));
		
			// Keeps only civilians at the agent's own position that have not been reported yet and
			// whose position is a building.
			civilians.removeIf(e -> {
				return  !((Civilian) e).getPosition().equals(this.agentInfo.getPosition())  ||
						sentBuriedCivilianIDs.contains(e.getID()) ||
						this.worldInfo.getEntity(((Civilian) e).getPosition()).getStandardURN() != StandardEntityURN.BUILDING;
			});

			for(StandardEntity entity : civilians) {
				Civilian civilian = (Civilian) entity;
				if (civilian.isBuriednessDefined() && civilian.getBuriedness() <= 0) {
					CommunicationMessage message = new MessageCivilian(true, civilian);
					messageManager.addMessage(message);
					System.out.println("A message of" + civilian.getID().toString() + "is transported");
					// すでに送った埋まっている人のIDの配列に追加
					sentBuriedCivilianIDs.add(civilian.getID());

				}
			}

		}
		return this;
	}

	@Override
	public Search calc() {
		EntityID myID = this.agentInfo.getID();
		EntityID nearestID = null;
		// Scaled distances of 1000 or more are never chosen; if every candidate is that far or
		// already searched, result becomes null.
		int nearest = 1000;
		// A target that has not been reached yet is kept without searching again.
		if(result != null && !isReach()){
			return this;
		}
		for(Iterator<EntityID> it = candidates.iterator(); it.hasNext();){
			EntityID id = it.next();
			if(searched.contains(id)){
				it.remove();
			}else{
				double distance = this.worldInfo.getDistance(myID, id);
				// Integer division of the distance by 7000, so 20999 gives 2; candidates with the
				// same scaled value tie, and the first in set iteration order wins because the
				// test is strict.
				int dis_time = (int)( distance / 7000.0);
				if (dis_time < nearest){
					nearestID = id;
					nearest = dis_time;
				}
			}
		}
		result = nearestID;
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
