/*
 * Stand-in for the agent framework's scenario info (not the real library).
 */
package adf.core.agent.info;

import rescuecore2.config.Config;

public class ScenarioInfo {
    public enum Mode {
        NON_PRECOMPUTE, PRECOMPUTATION_PHASE, PRECOMPUTED
    }

    private final Mode mode;
    private final Config rawConfig;

    public ScenarioInfo(Mode mode, Config rawConfig) {
        this.mode = mode;
        this.rawConfig = rawConfig;
    }

    public Mode getMode() {
        return mode;
    }

    public Config getRawConfig() {
        return rawConfig;
    }
}
