/*
 * Wires the managers in dependency order: settings on the plugin settings factory, support on the
 * store and settings, data on the store and support, and job statistics on the same settings
 * factory as settings. The constructor migrates the store's tables and starts the CMDB server.
 * connect() then only has to save the connection info, and stop() must be called to shut the
 * server down. Tests reach every piece through the public fields.
 */
package com.evvelia.atlas.common.manager;

import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.evvelia.atlas.common.model.D42ConnectionInfo;
import com.evvelia.atlas.common.model.ao.ConfigurationItemAO;
import com.evvelia.atlas.common.model.ao.ConfigurationItemFilterAO;
import com.evvelia.atlas.common.model.ao.ConfigurationItemTypeAO;
import com.evvelia.atlas.common.model.ao.D42SupportAO;
import com.evvelia.atlas.common.model.ao.FilterAO;
import com.evvelia.atlas.common.model.ao.FilteredConfigurationItemAO;
import com.evvelia.atlas.common.model.ao.ParameterAO;
import com.evvelia.atlas.common.model.ao.ParameterFilterAO;
import com.evvelia.atlas.common.model.ao.ParameterTypeAO;
import com.evvelia.atlas.standin.StandInActiveObjects;
import com.evvelia.atlas.standin.StandInPluginSettingsFactory;
import com.evvelia.atlas.standin.StandInTransactionTemplate;
import com.evvelia.atlas.standin.cmdb.CmdbServer;

/**
 * The store and managers on the stand-in services, wired as the plug-ins wire them, with a CMDB
 * stand-in to sync from.
 */
public class StoreFixture {
    public final StandInActiveObjects ao = new StandInActiveObjects();
    public final StandInPluginSettingsFactory pluginSettingsFactory = new StandInPluginSettingsFactory();
    public final TransactionTemplate transactionTemplate = new StandInTransactionTemplate();
    public final D42SettingsManager settingsManager = new D42SettingsManagerImpl(pluginSettingsFactory);
    public final D42SupportManager supportManager = new D42SupportManagerImpl(ao, settingsManager);
    public final D42DataManager dataManager = new D42DataManagerImpl(ao, supportManager);
    public final D42JobStatisticsManager jobStatisticsManager = new D42JobStatisticsManagerImpl(pluginSettingsFactory);
    public final CmdbServer cmdb;

    @SuppressWarnings("unchecked")
    public StoreFixture() throws Exception {
        // This runs after the field initializers, so the managers are built before the tables
        // exist, and the tables are in place by the time any test uses them.
        ao.migrate(ConfigurationItemAO.class, ConfigurationItemFilterAO.class, ConfigurationItemTypeAO.class, D42SupportAO.class,
                FilterAO.class, FilteredConfigurationItemAO.class, ParameterAO.class, ParameterFilterAO.class, ParameterTypeAO.class);
        // Port 0 is passed, and connect() reads the port actually used back through getPort(). The
        // user name and password here are the ones connect() sends.
        cmdb = new CmdbServer(0, "admin", "secret", "16.18.00");
        cmdb.start();
    }

    /** Connects to the CMDB stand-in, with a page size of 2 so that types need several pages. */
    public void connect() {
        D42ConnectionInfo connectionInfo = new D42ConnectionInfo(null);
        connectionInfo.setBaseUrl("http://127.0.0.1:" + cmdb.getPort());
        connectionInfo.setUsername("admin");
        connectionInfo.setPassword("secret");
        connectionInfo.setLimit(2);
        // Saving through the settings manager is what lets UpdateDataTask find the server, so a
        // test that skips connect() has no connection.
        settingsManager.setConnectionInfo(connectionInfo);
    }

    public void stop() {
        cmdb.stop();
    }
}
