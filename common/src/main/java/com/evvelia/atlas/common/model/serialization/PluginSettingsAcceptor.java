package com.evvelia.atlas.common.model.serialization;

import com.atlassian.sal.api.pluginsettings.PluginSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes parameters into plugin settings. The settings store only text and lists of text, so
 * numbers, flags and enums are written as text, which ObjectUtils reads back. A null value removes
 * the key. A child acceptor writes its keys under "parent key." as prefix.
 */
public class PluginSettingsAcceptor implements ParameterAcceptor {
    private final PluginSettings pluginSettings;
    private final String prefix;

    public PluginSettingsAcceptor(PluginSettings pluginSettings) {
        this(pluginSettings, "");
    }

    private PluginSettingsAcceptor(PluginSettings pluginSettings, String prefix) {
        this.pluginSettings = pluginSettings;
        this.prefix = prefix;
    }

    @Override
    public void addParameter(String key, Object value) {
        if (value == null) {
            removeParameter(key);
        } else if (value instanceof Iterable) {
            List<String> list = new ArrayList<String>();
            for (Object element : (Iterable<?>) value) {
                list.add(String.valueOf(element));
            }
            pluginSettings.put(prefix + key, list);
        } else {
            pluginSettings.put(prefix + key, value.toString());
        }
    }

    @Override
    public void removeParameter(String key) {
        pluginSettings.remove(prefix + key);
    }

    @Override
    public ParameterAcceptor generateChildAcceptorObject(String key) {
        return new PluginSettingsAcceptor(pluginSettings, prefix + key + ".");
    }
}
