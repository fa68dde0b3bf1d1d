/*
 * Picks which building a fire brigade agent should search next. Buildings of the agent's own
 * cluster, minus refuges, become candidates. Each update removes the building the agent stands on
 * and any building seen with brokenness 0, and narrows a set of probable buildings around the
 * agent whenever calls for help are heard. calc keeps the current target until the agent reaches
 * it, then picks the nearest probable building, or else the nearest candidate, by path length.
 * When a cluster runs out of candidates, its index is recorded and the nearest unsearched cluster
 * is loaded; preparate must run first so that targetIndex, candidates and voiceRange are set.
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
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import rescuecore2.standard.entities.Building;
import rescuecore2.standard.entities.Civilian;
import rescuecore2.standard.entities.FireBrigade;
import rescuecore2.standard.entities.Refuge;
import rescuecore2.standard.entities.StandardEntity;
import rescuecore2.standard.entities.StandardEntityURN;
import rescuecore2.worldmodel.AbstractEntity;
import rescuecore2.worldmodel.EntityID;

public class AITFBSearch extends Search {
    /**
     * 移動先のターゲット
     */
    private EntityID result;

    /**
     * クラスタリング
     */
    private Clustering clustering;

    /**
     * 経路計画
     */
    private PathPlanning pathPlanning;

    /**
     * クラスタ番号
     */
    private int targetIndex;

    /**
     * 捜索候補のビル
     */
    private Set<EntityID> candidates;

    /**
     * 捜索済みのビル
     */
    private Set<EntityID> searched;

    /**
     * 捜索済みのクラスター番号を保存
     */
    private Set<Integer> searchedClusterIndex;

    /**
     * 助けを求める声から推定される要救助者がいそうなビル IDs
     */
    private Set<EntityID> probablyBuildings;

    /**
     * 音声通信可能範囲
     */
    private int voiceRange;

    /**
     * 送信済みの民間人を保存
     */
    List<EntityID> sentBuriedCivilianIDs;

    /**
     * AIT F Brigadeを構成するインスタンス
     * @param ai {@link AgentInfo}
     * @param wi {@link WorldInfo}
     * @param si {@link ScenarioInfo}
     * @param mm {@link ModuleManager}
     * @param dd {@link DevelopData}
     */
    public AITFBSearch(AgentInfo ai, WorldInfo wi, ScenarioInfo si, ModuleManager mm, DevelopData dd) {
        super(ai, wi, si, mm, dd);
        candidates = new HashSet<>();
        searched = new HashSet<>();
        searchedClusterIndex = new HashSet<>();
        probablyBuildings = new HashSet<>();
        sentBuriedCivilianIDs = new ArrayList<>();

        // Agent types other than the three listed keep the base key, so their clustering is looked
        // up under "SampleSearch.Clustering" alone.
        String clusteringKey = "SampleSearch.Clustering";
        switch (ai.me().getStandardURN()) {
            case FIRE_BRIGADE:
                clusteringKey += ".Fire";
                break;
            case AMBULANCE_TEAM:
                clusteringKey += ".Ambulance";
                break;
            case POLICE_FORCE:
                clusteringKey += ".Police";
                break;
        }
        // Every listed mode loads the same path planning key with the same default class.
        switch (si.getMode()) {
            case NON_PRECOMPUTE:
                this.pathPlanning = moduleManager.getModule("ActionTransport.PathPlanning", "adf.impl.module.algorithm.DijkstraPathPlanning");
                break;
            case PRECOMPUTATION_PHASE:
                this.pathPlanning = moduleManager.getModule("ActionTransport.PathPlanning", "adf.impl.module.algorithm.DijkstraPathPlanning");
                break;
            case PRECOMPUTED:
                this.pathPlanning = moduleManager.getModule("ActionTransport.PathPlanning", "adf.impl.module.algorithm.DijkstraPathPlanning");
                break;
        }
        this.clustering = mm.getModule(clusteringKey,"adf.impl.module.algorithm.SampleKMeans");
        // Registering the clustering lets the base class pass its lifecycle calls on to it;
        // pathPlanning is not registered, which is why preparate calls its preparate directly.
        this.registerModule(this.clustering);
    }

    /**
     * @return Get target.
     */
    public EntityID getTarget(){
        return this.result;
    }

    @Override
    public AITFBSearch preparate() {
        super.preparate();
        // The base class counts calls, and only the first one runs the setup below, so repeated
        // calls do not reset the cluster or the candidates.
        if (this.getCountPreparate() > 1) {
            return this;
        }
        this.pathPlanning.preparate();
        // The agent starts with the cluster the clustering assigns to it, and setCluster turns
        // that cluster into the candidate set.
        this.targetIndex = clustering.getClusterIndex(this.agentInfo.me());
        setCluster();       // ビル捜索開始
        // Radius used in updateInfo to find buildings within earshot; it is read only here, so it
        // stays 0 until preparate has run.
        this.voiceRange = this.scenarioInfo.getRawConfig().getIntValue("comms.channels.0.range");
        return this;
    }

    @Override
    public Search updateInfo(MessageManager messageManager) {
        super.updateInfo(messageManager);
        // Only the first call counted by the base class changes state; later ones return at once.
        if (this.getCountUpdateInfo() > 1) {
            return this;
        }
        if (messageManager.getHeardAgentHelpCount() > 0) {
            System.out.println("HeardAgentHelpCount: " + messageManager.getHeardAgentHelpCount());
            // The first narrowing takes buildings within voice range that are still candidates.
            // Later heard calls intersect the new in-range buildings with the previous set, so the
            // set can only shrink: {A,B,C} from one place and {B,C,D} in range from the next
            // leaves {B,C}.
            if (this.probablyBuildings.isEmpty()) {
                this.probablyBuildings = this.worldInfo.getObjectIDsInRange(this.agentInfo.me(), this.voiceRange).stream()
                        .filter(objectID -> worldInfo.getEntity(objectID) instanceof Building)
                        .filter(objectID -> candidates.contains(objectID))
                        .collect(Collectors.toSet());
            } else {
                Set<EntityID> newBuildings = this.worldInfo.getObjectIDsInRange(this.agentInfo.me(), this.voiceRange).stream()
                        .filter(objectID -> worldInfo.getEntity(objectID) instanceof Building)
                        .collect(Collectors.toSet());
                this.probablyBuildings = newBuildings.stream()
                        .filter(objectID -> this.probablyBuildings.contains(objectID))
                        .collect(Collectors.toSet());
                System.out.println("ProbablyBuildings: " + this.probablyBuildings);
            }
        }

        // ビル内にいる場合，そのビル内の埋没していない民間人を送信する
        if (worldInfo.getEntity(((FireBrigade)this.agentInfo.me()).getPosition()).getStandardURN() == StandardEntityURN.BUILDING) {
            // Runs only while the agent stands in a building. Each civilian in that building whose
            // buriedness is defined and 0 or less is reported once, by radio and by voice, and its
            // ID is kept so later updates skip it.
            worldInfo.getEntitiesOfType(StandardEntityURN.CIVILIAN)
                    .stream()
                    .filter(Civilian.class::isInstance)
                    .map(Civilian.class::cast)
                    .filter(c -> !sentBuriedCivilianIDs.contains(c.getID()))     // すでに送信済み民間人は除外
                    .filter(c -> c.getPosition().equals(this.agentInfo.getPosition()))      // 現在いるビル内の民間人を発見
                    .filter(c -> c.isBuriednessDefined())
                    .filter(c -> c.getBuriedness() <= 0)    // 埋没していない民間人のみ
                    .forEach(c -> {
                        messageManager.addMessage(new MessageCivilian(true, c));        // 無線で送信
                        messageManager.addMessage(new MessageCivilian(false, c));       // 音声で送信
                        sentBuriedCivilianIDs.add(c.getID());
                    });

        }

        // The current position is marked searched and dropped from candidates, and buildings seen
        // unbroken are dropped. Only then is probablyBuildings purged of everything searched, so a
        // building visited this step cannot be chosen as a probable target.
        this.updateSearched();
        this.updateCandidate();
        removeNotBroken();
        this.probablyBuildings.removeAll(searched);

        // 捜索候補がなくなった場合，新しくクラスター情報を更新
        if (this.candidates.isEmpty()){
            // The finished cluster is recorded so that setClusterIndex skips it, then the nearest
            // remaining cluster becomes the new candidate set.
            System.out.println("candidates is empty");
            this.searchedClusterIndex.add(this.targetIndex);
            System.out.println("searchedClusterIndex: " + this.searchedClusterIndex);
            this.setClusterIndex();
            this.setCluster();
        }
        return this;
    }

    @Override
    public Search calc() {
        // A target that is no longer a candidate is replaced while the agent is on its way.
        // Targets taken from probablyBuildings that are outside the cluster are also dropped on
        // the next call.
        if (this.result != null && !this.candidates.contains(this.result) && !this.isReach()) {
            // 候補外のターゲットであれば最も近い候補に変更
            this.result = this.getNearestTarget(this.candidates);
            System.out.println(agentInfo.me() + "remain target: " + this.candidates.size());
        }
        // With no target, or once it is reached, the else branch picks the next one, probable
        // buildings first.
        if (this.result != null && !this.isReach()) {
            // 目的地の座標まで到達していなけれなにもしない
        } else {
            // ビルに到着していれば探索
            if (!this.probablyBuildings.isEmpty()) {
                // Probable buildings from heard help calls take priority over ordinary candidates.
                // Whichever set is used, an empty set yields a null result, so the next call
                // chooses again.
                this.result = this.getNearestTarget(this.probablyBuildings);
                System.out.println(agentInfo.me() + "remain target: " + this.probablyBuildings.size());
            } else {
                this.result = this.getNearestTarget(this.candidates);
                System.out.println(agentInfo.me() + "remain target: " + this.candidates.size());
            }
        }
        return this;
    }

    /**
     * 現在地と移動先が一緒か
     * @return {@code boolean}: 現在地と移動先が一緒
     */
    public boolean isReach() {
        EntityID nowPosition = this.agentInfo.getPosition();
        // Compares the raw ID values of the agent's position and the target; result must be
        // non-null here.
        if (nowPosition.getValue() == result.getValue()) {
            return true;
        }

        return false;
    }

    /**
     * 移動とsearchedの移動済みを含めて到着を判断
     * @param target 到着を確認したいビルID
     * @return {@code boolean} 対象ビルと現在地が一致，または捜索済みとなっているフラグ
     */
    public boolean isReach(EntityID target) {
        // A target already in searched counts as reached wherever the agent is; otherwise this
        // falls back to comparing the position with the stored result.
        if (this.searched.contains(target)) {
            return true;
        }
        return isReach();
    }

    /**
     * 捜索済みのものに追加
     * @param positionId {@code EntityID} 捜索済みのID
     */
    public void addSearched(EntityID positionId) {
        // Adds to searched only; candidates is left unchanged, though probablyBuildings drops the
        // ID at the next updateInfo.
        this.searched.add(positionId);
    }

    /**
     * 捜索済みに現在の位置を追加
     */
    public void updateSearched() {
        EntityID position = this.agentInfo.getPosition();
        this.searched.add(position);
    }

    /**
     * レスキュー対象確認済みのビルを削除
     */
    public void updateCandidate() {
        // Called after updateSearched in updateInfo; a position that is a road or is not in the
        // set changes nothing.
        EntityID position = this.agentInfo.getPosition();
        this.candidates.remove(position);
    }

    /**
     * 探索しているビルを変更するためにクラスターを変更
     */
    private void setClusterIndex() {
        int len = this.clustering.getClusterNumber();
        double nearest = Double.MAX_VALUE;
        // Stays -1 when every cluster index is already in searchedClusterIndex.
        int nearestIndex = -1;
        for (int i = 0; i < len; i++) {
            if (this.searchedClusterIndex.contains(i)) {
                continue;
            } else {
                final Collection<StandardEntity> cluster = this.clustering.getClusterEntities(i);
                // Sums the distances from every entity in the cluster to the agent's position, so
                // clusters with more members score higher: three entities 100 away give 300 and
                // lose to one entity 250 away.
                double distance = 0;
                for (StandardEntity entity : cluster) {
                    distance += this.worldInfo.getDistance(entity.getID(), this.agentInfo.getPosition());
                }
                if (distance < nearest) {
                    nearest = distance;
                    nearestIndex = i;
                }
            }
        }
        this.targetIndex = nearestIndex;
    }

    /**
     * クラスターを更新(IDから)
     */
    private void setCluster() {
        // Replaces candidates wholesale with the cluster's buildings, refuges excluded. searched
        // is not consulted, so a building visited earlier comes back as a candidate until the
        // agent stands on it again or sees it unbroken.
        this.candidates = this.clustering.getClusterEntityIDs(this.targetIndex)
                .stream()
                .map(e -> worldInfo.getEntity(e))
                .filter(e -> e instanceof Building)
                .filter(e -> !(e instanceof Refuge))
                .map(AbstractEntity::getID)
                .collect(Collectors.toSet());

    }

    /**
     * 現在位置から最も近いエンティティを取得
     * @param targets ターゲットとなるIDのリスト
     * @return {@code EntityID}: 最も近いエンティティのID
     */
    private EntityID getNearestTarget(Set<EntityID> targets) {
        EntityID nearestID = null;
        // The strict comparison keeps the first of equally distant targets in the set's iteration
        // order; an empty set returns null.
        double min_dis = Double.MAX_VALUE;
        for (EntityID id :targets) {
            double distance = getPathDistance(id);
            if (distance < min_dis) {
                nearestID = id;
                min_dis = distance;
            }
        }
        return nearestID;
    }

    /**
     * 経路の距離を取得
     * @param id 目的地のエンティティID
     * @return 経路の距離(30000で割った値)
     */
    private double getPathDistance(EntityID id) {
        EntityID agentPosition = this.agentInfo.getPosition();
        // The planner's route from the current position to id, as a list of entity IDs.
        List<EntityID> ids = this.pathPlanning.getResult(agentPosition, id);

        List<StandardEntity> entities = ids.stream()
                .map(e -> worldInfo.getEntity(e))
                .collect(Collectors.toList());

        double distance = 0;
        // Adds the straight-line distances between consecutive entities of the route; a route with
        // fewer than two entries adds nothing and scores 0.
        for (int i = 0; i < entities.size() -1; i++) {
            distance += this.worldInfo.getDistance(entities.get(i).getID(), entities.get(i + 1).getID());

        }
        // Scaling by 30000 leaves the ordering of targets unchanged: a route with gaps of 20000
        // and 40000 scores 60000 / 30000 = 2.0.
        return distance / 30000.0;
    }

    /**
     * brokennessが0のものを除外
      */
    private void removeNotBroken() {
        // Only entities that changed in the latest perception are checked, so an unbroken building
        // is dropped once the agent sees it.
        for (EntityID id: this.worldInfo.getChanged().getChangedEntities()) {
            StandardEntity entity = this.worldInfo.getEntity(id);
            if (entity instanceof Building building) {
                if (building.isBrokennessDefined()) {
                    if (building.getBrokenness() == 0) {
                        this.candidates.remove(id);
                        // Adding the building to searched also removes it from probablyBuildings
                        // later in updateInfo.
                        this.searched.add(id);
                    }
                }
            }
        }
    }
}
