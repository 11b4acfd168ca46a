package com.evvelia.atlas.common.model.serialization;

import com.atlassian.sal.api.pluginsettings.PluginSettings;

/**
 * Reads parameters from plugin settings, with the key layout of PluginSettingsAcceptor. Plugin
 * settings cannot list their keys, so keys() is not supported.
 */
public class PluginSettingsDonor implements ParameterDonor {
    private final PluginSettings pluginSettings;
    private final String prefix;

    public PluginSettingsDonor(PluginSettings pluginSettings) {
        this(pluginSettings, "");
    }

    private PluginSettingsDonor(PluginSettings pluginSettings, String prefix) {
        this.pluginSettings = pluginSettings;
        this.prefix = prefix;
    }

    @Override
    public Object get(String key) {
        return pluginSettings.get(prefix + key);
    }

    @Override
    public boolean contains(String key) {
        return get(key) != null;
    }

    @Override
    public Iterable<String> keys() {
        throw new UnsupportedOperationException("Plugin settings cannot list their keys");
    }

    @Override
    public ParameterDonor extractNestedObject(String key) {
        return new PluginSettingsDonor(pluginSettings, prefix + key + ".");
    }
}
