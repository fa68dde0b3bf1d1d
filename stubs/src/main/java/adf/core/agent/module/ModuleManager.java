/*
 * Stand-in for the agent framework's module manager (not the real library): creates the class
 * that the module config names for a key, or the default, once per key.
 */
package adf.core.agent.module;

import java.util.HashMap;
import java.util.Map;

import adf.core.agent.develop.DevelopData;
import adf.core.agent.info.AgentInfo;
import adf.core.agent.info.ScenarioInfo;
import adf.core.agent.info.WorldInfo;
import adf.core.component.module.AbstractModule;

public class ModuleManager {
    private final Map<String, String> moduleConfig;
    private final Map<String, AbstractModule> modules = new HashMap<>();
    private final AgentInfo agentInfo;
    private final WorldInfo worldInfo;
    private final ScenarioInfo scenarioInfo;
    private final DevelopData developData;

    public ModuleManager(Map<String, String> moduleConfig, AgentInfo ai, WorldInfo wi, ScenarioInfo si, DevelopData dd) {
        this.moduleConfig = moduleConfig;
        this.agentInfo = ai;
        this.worldInfo = wi;
        this.scenarioInfo = si;
        this.developData = dd;
    }

    /** Null when the config names no class for the key and there is no default. */
    @SuppressWarnings("unchecked")
    public <T extends AbstractModule> T getModule(String moduleName, String defaultClassName) {
        AbstractModule module = modules.get(moduleName);
        String className = moduleConfig.getOrDefault(moduleName, defaultClassName);
        if (module == null && className != null) {
            try {
                module = (AbstractModule) Class.forName(className)
                        .getConstructor(AgentInfo.class, WorldInfo.class, ScenarioInfo.class, ModuleManager.class, DevelopData.class)
                        .newInstance(agentInfo, worldInfo, scenarioInfo, this, developData);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create module " + moduleName + ": " + className, e);
            }
            modules.put(moduleName, module);
        }
        return (T) module;
    }
}
