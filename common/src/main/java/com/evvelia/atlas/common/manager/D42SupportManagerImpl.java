/*
 * Reports version information and runs manual upgrade tasks. getCurrentSupportedVersion reads the
 * first stored support record, or uses the minimum supported version when there is none.
 * getCurrentD42Version asks the remote service for its version and turns the dotted string into a
 * number by removing the dots. runUpdateManual builds its task map on first use and runs the task
 * registered under the given key.
 */
package com.evvelia.atlas.common.manager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.extras.common.log.Logger;
import com.evvelia.atlas.common.job.upgrade.manual.ManualUpgradeTask;
import com.evvelia.atlas.common.job.upgrade.manual.ServiceRewriteManualUpgrade;
import com.evvelia.atlas.common.model.D42ConnectionInfo;
import com.evvelia.atlas.common.model.ao.D42SupportAO;
import com.evvelia.atlas.common.remote.Device42ClientException;
import com.evvelia.atlas.common.remote.Device42RestClient;
import com.evvelia.atlas.common.util.D42Exception;
import com.evvelia.atlas.common.util.D42Version;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.net.URISyntaxException;
import java.util.HashMap;

import org.apache.http.client.methods.RequestBuilder;

public class D42SupportManagerImpl
        implements D42SupportManager {

    private final ActiveObjects ao;
    private final D42SettingsManager settingsManager;
    /**
     * Null until the first runUpdateManual call. After that, the tasks stay bound to the data
     * manager passed on that first call.
     */
    private HashMap<String, ManualUpgradeTask> manualTasks;

    private static Logger.Log log = Logger.getInstance(D42DataManagerImpl.class);

    public D42SupportManagerImpl(ActiveObjects ao, D42SettingsManager settingsManager) {
        this.ao = ao;
        this.settingsManager = settingsManager;
    }

    @Override
    public long getCurrentSupportedVersion() {
        // When there are several records, only the first one returned by find is used.
        D42SupportAO[] d42SupportAOs = ao.find(D42SupportAO.class);
        if (d42SupportAOs.length > 0) {
            return d42SupportAOs[0].getCurrentSupportedVersion();
        }
        return D42Version.MINIMUM_SUPPORTED_VERSION.getLong();
    }

    @Override
    public long getCurrentD42Version() throws Device42ClientException {
        try {
            // The client uses the stored connection settings. URISyntaxException from building it
            // is rethrown as a Device42ClientException.
            D42ConnectionInfo connectionInfo = settingsManager.getConnectionInfo();
            Device42RestClient restClient = new Device42RestClient(
                    connectionInfo.getBaseUrl(), connectionInfo.getUsername(), connectionInfo.getPassword(),
                    connectionInfo.getDefaultLimit());
            String versionResponse = null;
            try {
                // A client error here is not rethrown. The minimum supported version is returned
                // instead.
                versionResponse = restClient.executeRequest(RequestBuilder.get().setUri("/internal/ajax/get_d42_version/"));
            } catch (Device42ClientException e) {
                // The version endpoint is unavailable; fall back to the minimum supported version
                return D42Version.MINIMUM_SUPPORTED_VERSION.getLong();
            }
            // The version string is read from the msg field and its dots are removed. For example,
            // "16.22.01" becomes "162201" and then 162201. A value with non-digits, such as
            // "16.2a", causes a NumberFormatException, which is wrapped.
            JsonObject jsonObject = new JsonParser().parse(versionResponse).getAsJsonObject();
            String version = jsonObject.get("msg").getAsString();
            version = version.replace(".", "");
            return Long.valueOf(version);
        } catch (JsonSyntaxException | NumberFormatException e) {
            throw new Device42ClientException("Exception during Device42 response parsing: " + e);
        } catch (URISyntaxException e) {
            throw new Device42ClientException("Wrong URI syntax: " + e);
        }
    }

    @Override
    public void runUpdateManual(String key, D42DataManager dataManager) throws D42Exception {
        // The map is built on first use, with tasks bound to the data manager given now.
        if (manualTasks == null) {
            initManualTasks(dataManager);
        }
        if (manualTasks.containsKey(key)) {
            manualTasks.get(key).doUpgrade();
        } else {
            // An unknown key is only logged. No exception reaches the caller.
            log.error(String.format("Manual task with key %s does not exist", key));
        }
    }

    private void initManualTasks(D42DataManager dataManager) {
        manualTasks = new HashMap<>();
        // Only one task is registered, under the key service_rewrite_manual_upgrade.
        manualTasks.put("service_rewrite_manual_upgrade", new ServiceRewriteManualUpgrade(ao, dataManager));
    }

}
