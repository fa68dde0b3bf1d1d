/*
 * Stand-in for the simulator's raw config (not the real library): keys and their values.
 */
package rescuecore2.config;

import java.util.HashMap;
import java.util.Map;

public class Config {
    private final Map<String, String> values = new HashMap<>();

    public void setValue(String key, String value) {
        values.put(key, value);
    }

    public int getIntValue(String key) {
        return Integer.parseInt(values.get(key));
    }
}
