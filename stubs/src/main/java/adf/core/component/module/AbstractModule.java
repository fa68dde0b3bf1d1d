/*
 * Stand-in for the agent framework's module base (not the real library): passes preparate and
 * updateInfo on to registered modules, and counts the calls (updateInfo's anew each step).
 */
package adf.core.component.module;

import java.util.ArrayList;
import java.util.List;

import adf.core.agent.communication.MessageManager;
import adf.core.agent.develop.DevelopData;
import adf.core.agent.info.AgentInfo;
import adf.core.agent.info.ScenarioInfo;
import adf.core.agent.info.WorldInfo;
import adf.core.agent.module.ModuleManager;

public abstract class AbstractModule {
    protected AgentInfo agentInfo;
    protected WorldInfo worldInfo;
    protected ScenarioInfo scenarioInfo;
    protected ModuleManager moduleManager;
    private final List<AbstractModule> subModules = new ArrayList<>();
    private int countPreparate;
    private int countUpdateInfo;
    private int updateInfoTime = -1;

    /**
     * The DevelopData argument is ignored here; the library's module keeps it in a protected
     * developData field.
     */
    public AbstractModule(AgentInfo ai, WorldInfo wi, ScenarioInfo si, ModuleManager mm, DevelopData dd) {
        this.agentInfo = ai;
        this.worldInfo = wi;
        this.scenarioInfo = si;
        this.moduleManager = mm;
    }

    protected void registerModule(AbstractModule module) {
        subModules.add(module);
    }

    public AbstractModule preparate() {
        countPreparate++;
        subModules.forEach(AbstractModule::preparate);
        return this;
    }

    public AbstractModule updateInfo(MessageManager messageManager) {
        if (updateInfoTime != agentInfo.getTime()) {
            updateInfoTime = agentInfo.getTime();
            countUpdateInfo = 0;
        }
        countUpdateInfo++;
        subModules.forEach(m -> m.updateInfo(messageManager));
        return this;
    }

    public int getCountPreparate() {
        return countPreparate;
    }

    public int getCountUpdateInfo() {
        return countUpdateInfo;
    }
}
