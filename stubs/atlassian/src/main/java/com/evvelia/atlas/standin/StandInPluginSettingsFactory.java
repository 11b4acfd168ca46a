// Stand-in for the host's plugin settings service: settings kept in memory.
package com.evvelia.atlas.standin;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Global settings, and one separate namespace per key of createSettingsForKey.
 */
public class StandInPluginSettingsFactory implements PluginSettingsFactory {
    private final Map<String, PluginSettings> namespaces = new ConcurrentHashMap<String, PluginSettings>();

    @Override
    public PluginSettings createGlobalSettings() {
        return createSettingsForKey("");
    }

    @Override
    public PluginSettings createSettingsForKey(String key) {
        return namespaces.computeIfAbsent(key, k -> new MapPluginSettings());
    }

    private static final class MapPluginSettings implements PluginSettings {
        private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

        public Object get(String key) {
            return values.get(key);
        }

        /**
         * Any object is stored here, while SAL's PluginSettings throws IllegalArgumentException
         * for values that are not a String, List, Properties or Map.
         */
        public Object put(String key, Object value) {
            return value == null ? values.remove(key) : values.put(key, value);
        }

        public Object remove(String key) {
            return values.remove(key);
        }
    }
}
