/*
 * Stores the CMDB connection and the sync cron in SAL plugin settings, all under the single key
 * SETTINGS_KEY. Every call asks the factory for a fresh settings object, so nothing is held
 * between calls. Connection reads go through a PluginSettingsDonor and writes through a
 * PluginSettingsAcceptor.
 */
package com.evvelia.atlas.common.manager;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.evvelia.atlas.common.model.D42ConnectionInfo;
import com.evvelia.atlas.common.model.serialization.PluginSettingsAcceptor;
import com.evvelia.atlas.common.model.serialization.PluginSettingsDonor;
import com.evvelia.atlas.common.util.ObjectUtils;

/**
 * Stores the connection under the D42ConnectionInfo keys in the plug-in's own settings.
 */
public class D42SettingsManagerImpl implements D42SettingsManager {
    /**
     * The connection tokens and the cron token all share the settings created for this one key.
     */
    static final String SETTINGS_KEY = "com.evvelia.atlas.connection";

    private final PluginSettingsFactory pluginSettingsFactory;

    public D42SettingsManagerImpl(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    private PluginSettings getSettings() {
        return pluginSettingsFactory.createSettingsForKey(SETTINGS_KEY);
    }

    @Override
    public D42ConnectionInfo getConnectionInfo() {
        PluginSettings settings = getSettings();
        // Only the base URL token decides whether a connection counts as stored, so other tokens
        // present without it still give null.
        if (settings.get(D42ConnectionInfo.TOKEN_BASE_URL) == null) {
            return null;
        }
        return new D42ConnectionInfo(new PluginSettingsDonor(settings));
    }

    @Override
    public void setConnectionInfo(D42ConnectionInfo connectionInfo) {
        connectionInfo.saveToAcceptor(new PluginSettingsAcceptor(getSettings()));
    }

    @Override
    public void deleteConnectionInfo() {
        PluginSettings settings = getSettings();
        // The connection built from a null donor only serves to run clear against these settings;
        // the configured token is then removed directly.
        new D42ConnectionInfo(null).clear(new PluginSettingsAcceptor(settings));
        settings.remove(D42ConnectionInfo.TOKEN_CONFIGURED);
    }

    @Override
    public String getCron() {
        return ObjectUtils.stringValue(getSettings().get(D42ConnectionInfo.TOKEN_CRON));
    }

    @Override
    public void setCron(String cron) {
        // The cron goes in the same settings as the connection tokens, and getCron reads it back
        // through ObjectUtils.stringValue.
        new PluginSettingsAcceptor(getSettings()).addParameter(D42ConnectionInfo.TOKEN_CRON, cron);
    }
}
