package com.evvelia.atlas.standin.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.model.core.ConfigurationItem;
import com.evvelia.atlas.common.model.core.ConfigurationItemFilter;
import com.evvelia.atlas.common.model.core.ConfigurationItemState;
import com.evvelia.atlas.common.model.core.Filter;
import com.evvelia.atlas.common.model.core.MultiParameter;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.standin.cmdb.CmdbServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UpgradeFromRelease25Test {
    private CmdbServer cmdb;

    @Before
    public void start() throws Exception {
        cmdb = new CmdbServer(0, "admin", "secret", "16.18.00");
        cmdb.start();
    }

    @After
    public void stop() {
        cmdb.stop();
    }

    private static String value(ConfigurationItem ci, String key) {
        return ci.getParameter(ci.getType().getParameterTypeByKey(key)).getValue();
    }

    private static String filterValue(Filter filter, ConfigurationItemType type, String key) {
        ConfigurationItemFilter typeFilter = filter.getConfigurationItemFilter(type);
        return typeFilter.getParameterFilter(type.getParameterTypeByKey(key)).getFilterValue();
    }

    @Test
    public void jiraEnablesOnRelease25DataAndKeepsIt() throws Exception {
        JiraHost host = new JiraHost(ConfluenceAdminPagesTest.freePort(), "http://127.0.0.1:" + cmdb.getPort());
        host.start();
        try {
            HostClient admin = new HostClient(host.getBaseUrl(), "admin");
            String configuration = admin.get("/plugins/servlet/d42/configurationadmin").body;
            assertTrue(configuration, configuration.contains("<td>http://127.0.0.1:" + cmdb.getPort() + "</td>")
                    && configuration.contains("<th>Schedule</th><td>0 0 4 * * ?</td>"));
            assertTrue(admin.get("/plugins/servlet/d42/configurationadmin?action=getMigrate").body
                    .contains("Data model version: 31. Plug-in build: 31."));

            D42DataManager data = host.dataManager;
            ConfigurationItemType device = data.getConfigurationItemTypeByKey("D");
            ConfigurationItem web = data.getByStorageId(1, device);
            assertEquals("web-01", web.getDisplayName());
            assertEquals("physical", value(web, "type"));
            assertEquals("Production", value(web, "serviceLevel"));
            assertEquals("SN-1", value(web, "view_device_v1_serial_no"));
            assertTrue(web.getParameter(device.getParameterTypeByKey("tags")) instanceof MultiParameter);
            assertEquals(ConfigurationItemState.DISABLED, data.getByStorageId(2, device).getActivityState());
            assertEquals("HQ", value(data.getByStorageId(1, data.getConfigurationItemTypeByKey("R")), "building"));
            assertEquals("pdu-a1", data.getByStorageId(1, data.getConfigurationItemTypeByKey("U")).getDisplayName());
            assertEquals(1, data.getActiveByType(device, null, "web", 0, 10).getTotal());

            Filter filter = data.getFilter(10000, 10100);
            assertEquals("physical", filterValue(filter, device, "type"));
            assertEquals("linux|web|database", filterValue(filter, device, "tags"));
            assertEquals("database", filterValue(data.getFilter(10001, 10100), device, "tags"));
            assertEquals("HQ", filterValue(filter, data.getConfigurationItemTypeByKey("R"), "building"));
            assertFalse(filter.getConfigurationItemFilter(data.getConfigurationItemTypeByKey("U")).isSwitchedOn());
            assertEquals(1, data.getActiveByType(device, filter.getConfigurationItemFilter(device), null, 0, 10).getTotal());
            assertNull(host.pluginSettingsFactory.createSettingsForKey("DEVICE42_SETTINGS_PROJECT_10000_CUSTOMFIELD_10100").get("deviceType"));

            assertEquals(302, admin.post("/plugins/servlet/d42/configurationadmin", true, "action", "update", "agreeUpdate", "true").status);
            assertTrue(ConfluenceAdminPagesTest.waitForJobEnd(admin).contains(">INCREMENTAL_COMPLETED<"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void confluenceTurnsTheSpaceSettingsIntoItsDefaultFilter() throws Exception {
        ConfluenceHost host = new ConfluenceHost(ConfluenceAdminPagesTest.freePort(), "http://127.0.0.1:" + cmdb.getPort());
        host.start();
        try {
            D42DataManager data = host.dataManager;
            ConfigurationItemType device = data.getConfigurationItemTypeByKey("D");
            assertEquals("Production", filterValue(data.getFilter(100, 0), device, "serviceLevel"));
            assertEquals("web-01", data.getByStorageId(1, device).getDisplayName());
            assertTrue(host.settingsManager.getConnectionInfo().isConfigured());
            assertEquals("secret", host.settingsManager.getConnectionInfo().getPassword());
        } finally {
            host.stop();
        }
    }
}
