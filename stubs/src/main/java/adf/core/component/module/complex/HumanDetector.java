/*
 * Stand-in for the agent framework's human detector: picks a human to rescue (not the real library).
 */
package adf.core.component.module.complex;

import adf.core.agent.communication.MessageManager;
import adf.core.agent.develop.DevelopData;
import adf.core.agent.info.AgentInfo;
import adf.core.agent.info.ScenarioInfo;
import adf.core.agent.info.WorldInfo;
import adf.core.agent.module.ModuleManager;
import adf.core.component.module.AbstractModule;
import rescuecore2.worldmodel.EntityID;

public abstract class HumanDetector extends AbstractModule {
    public HumanDetector(AgentInfo ai, WorldInfo wi, ScenarioInfo si, ModuleManager mm, DevelopData dd) {
        super(ai, wi, si, mm, dd);
    }

    public abstract EntityID getTarget();

    public abstract HumanDetector calc();

    @Override
    public HumanDetector preparate() {
        super.preparate();
        return this;
    }

    @Override
    public HumanDetector updateInfo(MessageManager messageManager) {
        super.updateInfo(messageManager);
        return this;
    }
}
