/*
 * Copies the 2.4 plugin's connection and cron settings from their legacy plugin-settings keys into
 * the current settings manager, reached through the upgrade task held by the base class. execute
 * runs the connection step and then the cron step. The two steps are independent. Each fills a
 * value only when the settings manager reports it absent, so existing current settings are never
 * overwritten and running it again changes nothing once they exist.
 */
package com.evvelia.atlas.common.job.upgrade.v25;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.evvelia.atlas.common.job.D42PluginUpgradeTask;
import com.evvelia.atlas.common.job.upgrade.AbstractUpgradeExecutor;
import com.evvelia.atlas.common.model.D42ConnectionInfo;
import com.evvelia.atlas.common.util.CryptUtils;
import com.evvelia.atlas.common.util.ObjectUtils;

import org.apache.commons.lang.StringUtils;

public class V24_25UpgradeExecutor extends AbstractUpgradeExecutor {

    Logger.Log log = Logger.getInstance(V24_25UpgradeExecutor.class);

    private final static String V2_4_DEVICE42_BASE_URL = "BASE_URL";
    private static final String V2_4_DEVICE42_USERNAME = "USERNAME";
    private static final String V2_4_DEVICE42_PASSWORD = "PASSWORD";
    private final static String V2_4_CRON_PREFIX = "CRON.";
    private static final String V2_4_DEVICE42_CRON_SETTINGS_KEY = "DEVICE42_CRON_SETTINGS_KEY";
    private static final String V2_4_CRON_DEFAULT_NAME = "default";
    private final static String V2_4_DEVICE42_SETTINGS_KEY = "DEVICE42_SETTINGS";

    /**
     * Builds a new connection from the legacy base URL, username and password only when the
     * current one is null or not configured. A blank legacy password is never set, and a password
     * that fails to decrypt is set to null. In either case the new connection is saved only if
     * isConfigured still holds for it.
     */
    private void upgradeConnection() {
        D42ConnectionInfo connectionInfo = upgradeTask.getSettingsManager().getConnectionInfo();
        if (connectionInfo == null || !connectionInfo.isConfigured()) {
            PluginSettings pluginSettings = upgradeTask.getPluginSettingsFactory().createSettingsForKey(V2_4_DEVICE42_SETTINGS_KEY);
            connectionInfo = new D42ConnectionInfo(null);
            connectionInfo.setBaseUrl(ObjectUtils.stringValue(pluginSettings.get(V2_4_DEVICE42_BASE_URL)));
            connectionInfo.setUsername(ObjectUtils.stringValue(pluginSettings.get(V2_4_DEVICE42_USERNAME)));
            String password = ObjectUtils.stringValue(pluginSettings.get(V2_4_DEVICE42_PASSWORD));
            if (StringUtils.isNotBlank(password)) {
                try {
                    password = CryptUtils.defaultDecrypt(password);
                    connectionInfo.setPassword(password);
                } catch (Exception e) {
                    log.error("Password decryption failed, skipping the connection settings");
                    connectionInfo.setPassword(null);
                }
            }
            if (connectionInfo.isConfigured()) {
                upgradeTask.getSettingsManager().setConnectionInfo(connectionInfo);
            }
        }
    }

    private void upgradeCronSettings() {
        String cron = upgradeTask.getSettingsManager().getCron();
        if (StringUtils.isBlank(cron)) {
            PluginSettings pluginSettings = upgradeTask.getPluginSettingsFactory().createSettingsForKey(V2_4_DEVICE42_CRON_SETTINGS_KEY);
            // The legacy cron for the default job is stored under the prefixed name, giving the
            // key CRON.default.
            String oldCron = ObjectUtils.stringValue(pluginSettings.get(V2_4_CRON_PREFIX.concat(V2_4_CRON_DEFAULT_NAME)));
            if (StringUtils.isNotBlank(oldCron)) {
                upgradeTask.getSettingsManager().setCron(oldCron);
            }
        }
    }

    public V24_25UpgradeExecutor(D42PluginUpgradeTask upgradeTask) {
        super(upgradeTask);
    }

    @Override
    public void execute() {
        upgradeConnection();
        upgradeCronSettings();
    }
}
