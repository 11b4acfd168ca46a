/*
 * Checks D42DataManagerImpl's listing, search, filter storage and schema upgrade against the data
 * of one full sync. syncOnce builds a new StoreFixture, connects it and runs a full UpdateDataTask
 * before each test, so every test starts from the same synced store, and stop shuts the server
 * down afterwards. The helper names() turns a result page into display names, and filter() turns
 * key/value pairs into a device filter. The tests compare those names as text, so order matters
 * too.
 */
package com.evvelia.atlas.common.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvelia.atlas.common.job.UpdateDataTask;
import com.evvelia.atlas.common.model.D42ConnectionInfo;
import com.evvelia.atlas.common.model.core.ConfigurationItem;
import com.evvelia.atlas.common.model.core.ConfigurationItemFilter;
import com.evvelia.atlas.common.model.core.Filter;
import com.evvelia.atlas.common.model.core.ParameterFilter;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.util.PartialCIList;
import com.evvelia.atlas.standin.cmdb.CmdbServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class D42DataManagerImplTest {
    private StoreFixture store;
    private D42DataManager dataManager;
    /**
     * The device type, key D, looked up again after each sync.
     */
    private ConfigurationItemType device;

    @Before
    public void syncOnce() throws Exception {
        store = new StoreFixture();
        store.connect();
        assertTrue(new UpdateDataTask(store.settingsManager, store.dataManager, store.transactionTemplate,
                store.jobStatisticsManager).execute(false, true));
        dataManager = store.dataManager;
        device = dataManager.getConfigurationItemTypeByKey("D");
    }

    @After
    public void stop() {
        store.stop();
    }

    /**
     * Keeps the page's order, so the string comparisons also check the order of results.
     */
    private static List<String> names(PartialCIList list) {
        List<String> result = new ArrayList<>();
        for (ConfigurationItem ci : list) {
            result.add(ci.getDisplayName());
        }
        return result;
    }

    /**
     * Arguments must come in key, value pairs, because i steps by two and reads i + 1. Each pair
     * sets one parameter filter on the device type.
     */
    private ConfigurationItemFilter filter(String... parameterKeysAndValues) {
        ConfigurationItemFilter filter = new ConfigurationItemFilter(device);
        for (int i = 0; i < parameterKeysAndValues.length; i += 2) {
            filter.setParameterFilter(new ParameterFilter(device.getParameterTypeByKey(parameterKeysAndValues[i]), true,
                    parameterKeysAndValues[i + 1]));
        }
        return filter;
    }

    @Test
    public void pickerListsAndSearchesActiveItems() throws Exception {
        // Offset 1 with limit 2 returns two items after the first, while getTotal still counts all
        // 3 matches.
        PartialCIList page = dataManager.getActiveByType(device, null, "0", 1, 2);
        assertEquals(3, page.getTotal());
        assertEquals(1, page.getOffset());
        assertEquals("[db-01, web-01]", names(page).toString());
        assertEquals(2, dataManager.getOneByParameter("db-01", device.getParameterTypeByKey("view_device_v1_name"), device).getStorageId());

        // Filter values use the expression rules tested in ParameterFilterRulesTest: | means any
        // part may match and a comma means every part must.
        assertEquals("[backup-05, db-01, lb \"edge\", west, web-01]",
                names(dataManager.getSearchResult(filter("type", "physical"), 0, 10)).toString());
        assertEquals("[backup-05, db-01, web-01]", names(dataManager.getSearchResult(
                filter("type", "physical", "serviceLevel", "Development|Production",
                        "view_device_v1_in_service", "yes"), 0, 10)).toString());
        // The comma in "web,01" requires both parts, so only web-01 matches.
        assertEquals("[web-01]", names(dataManager.getSearchResult(filter("view_device_v1_name", "web,01"), 0, 10)).toString());
        // {ref:1} matches devices whose rack reference has storage id 1. A limit of 1 returns one
        // name but still reports a total of 2.
        PartialCIList inRackOne = dataManager.getSearchResult(filter("view_rack_v1_rack_pk", "{ref:1}"), 0, 1);
        assertEquals(2, inRackOne.getTotal());
        assertEquals("[db-01]", names(inRackOne).toString());
        // A null filter gives no results at all, while a parameter filter with a null value leaves
        // all 5 devices.
        assertEquals(0, dataManager.getSearchResult(null, 0, 10).getTotal());
        assertEquals(5, dataManager.getSearchResult(filter("serviceLevel", null), 0, 10).getTotal());
    }

    @Test
    public void filtersNarrowTheListsOfTheirScope() throws Exception {
        // The filter is stored for first-level id 10 and second-level id 20. It narrows devices to
        // serviceLevel "production" and switches the rack type off.
        Filter filter = Filter.createDefaultFilter(dataManager);
        filter.setFirstLevelId(10);
        filter.setSecondLevelId(20);
        filter.setName("Production only");
        filter.getConfigurationItemFilter(device).getParameterFilter(device.getParameterTypeByKey("serviceLevel"))
                .setFilterValue("production");
        filter.getConfigurationItemFilter(dataManager.getConfigurationItemTypeByKey("R")).setSwitchedOn(false);
        dataManager.setFilter(filter, 2);

        Filter stored = dataManager.getFilter(10, 20);
        assertEquals("Production only", stored.getName());
        assertFalse(stored.getConfigurationItemFilter(dataManager.getConfigurationItemTypeByKey("R")).isSwitchedOn());
        assertEquals(1, dataManager.getNonPrimitiveFilters().size());
        // The stored filter narrows the devices to 3. For an unstored scope such as 11 and 0,
        // getFilter returns a primitive filter that leaves all 5.
        assertEquals(3, dataManager.getActiveByType(device, stored.getConfigurationItemFilter(device), null, 0, 10).getTotal());
        assertEquals(2, dataManager.getFirstLevelFilters(10).size());
        Filter fallback = dataManager.getFilter(11, 0);
        assertTrue(fallback.isPrimitive());
        assertEquals(5, dataManager.getActiveByType(device, fallback.getConfigurationItemFilter(device), null, 0, 10).getTotal());

        // After removal, the same scope falls back to a primitive filter. deleteAoData(false)
        // drops the items but keeps the schema, and deleteAoData(true) clears the schema as well.
        dataManager.removeFilter(10, 20);
        assertTrue(dataManager.getFilter(10, 20).isPrimitive());
        dataManager.deleteAoData(false);
        assertEquals(0, dataManager.getDbActiveByTypeCount(device, null));
        assertFalse(dataManager.getSchema().isEmpty());
        dataManager.deleteAoData(true);
        assertTrue(dataManager.getSchema().isEmpty());
    }

    @Test
    public void newerCmdbRewritesTheServiceTypesWithoutAParameterTheAdminRemoved() throws Exception {
        // The notes parameter is removed from SVC first. A second server reporting a higher
        // version then makes checkManualUpdates replace the service type with the v2 query and
        // parameters.
        dataManager.removeParameterType("SVC", "view_service_v1_notes");
        CmdbServer rewritten = new CmdbServer(0, "admin", "secret", "16.19.00");
        rewritten.start();
        try {
            D42ConnectionInfo connectionInfo = store.settingsManager.getConnectionInfo();
            // Points the saved connection at the second server; the fixture's own server is still
            // stopped in stop().
            connectionInfo.setBaseUrl("http://127.0.0.1:" + rewritten.getPort());
            store.settingsManager.setConnectionInfo(connectionInfo);
            dataManager.checkManualUpdates();
            ConfigurationItemType service = dataManager.getConfigurationItemTypeByKey("SVC");
            assertTrue(service.getQuery().toString().startsWith("SELECT view_service_v2.service_pk"));
            assertEquals("Name", service.getParameterTypeByKey("view_service_v2_name").getName());
        } finally {
            // Stopped in finally so that a failing assertion does not leave the second server
            // running.
            rewritten.stop();
        }
    }
}
