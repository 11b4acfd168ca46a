/*
 * Runs UpdateDataTask against the store and CMDB server built by StoreFixture, checking job
 * status, per-type collection statistics and stored items after each run. Each test builds the
 * task through task(), which keeps the fixture's managers and lets a test pass its own
 * TransactionTemplate. The first test edits the server's tables over JDBC between runs, to show
 * what a full run (second execute argument true) picks up that an incremental run (false) does
 * not. The second test covers a run with no connection, an abort in the middle of a run and a run
 * blocked by another job.
 */
package com.evvelia.atlas.common.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.evvelia.atlas.common.manager.StoreFixture;
import com.evvelia.atlas.common.model.core.ConfigurationItem;
import com.evvelia.atlas.common.model.core.ConfigurationItemParameter;
import com.evvelia.atlas.common.model.core.ConfigurationItemState;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.core.schema.Schema;

import java.sql.Statement;

import org.junit.After;
import org.junit.Test;

public class UpdateDataTaskTest {
    /**
     * JUnit creates one test class instance per test method, so each test gets its own fixture,
     * store and server.
     */
    private final StoreFixture store;

    public UpdateDataTaskTest() throws Exception {
        store = new StoreFixture();
    }

    /**
     * Stops the server that the fixture's constructor started, and runs even when an assertion has
     * failed.
     */
    @After
    public void stop() {
        store.stop();
    }

    /**
     * The transaction template is a parameter so that a test can wrap each transaction callback,
     * as the abort test does. The other three collaborators always come from the fixture.
     */
    private UpdateDataTask task(TransactionTemplate transactionTemplate) {
        return new UpdateDataTask(store.settingsManager, store.dataManager, transactionTemplate, store.jobStatisticsManager);
    }

    /**
     * Looks up the parameter type by key on the item's own type and returns the stored text, so
     * the key must exist on that type.
     */
    private static String value(ConfigurationItem ci, String key) {
        return ci.getParameter(ci.getType().getParameterTypeByKey(key)).getValue();
    }

    @Test
    public void fullThenIncrementalSyncFollowsTheServer() throws Exception {
        // Without connect() no connection info is saved and the run fails, as the second test
        // shows. The schema starts empty, and the full run loads it.
        store.connect();
        assertTrue(store.dataManager.getSchema().isEmpty());
        assertTrue(task(store.transactionTemplate).execute(false, true));

        assertEquals(JobStatus.COMPLETED, store.jobStatisticsManager.getCurrentJobStatus());
        Schema schema = store.dataManager.getCollectableSchema();
        ConfigurationItemType device = schema.getByKey("D");
        ConfigurationItemCollectionStatistics deviceStatistics =
                store.jobStatisticsManager.getCurrentJobStatistics(schema).getConfigurationItemCollectionStatistics(device);
        assertEquals(5, deviceStatistics.getCollected());
        // Devices are counted as 7 on the server but only 5 are collected, and the status is still
        // DONE; the 5 active devices in the store match the collected count.
        assertEquals(7, deviceStatistics.getTotal());
        assertEquals(ConfigurationItemCollectionStatistics.ConfigurationItemCollectionStatus.DONE, deviceStatistics.getCollectionStatus());
        assertEquals(5, store.dataManager.getDbActiveByTypeCount(device, null));
        assertEquals(3, store.dataManager.getDbActiveByTypeCount(schema.getByKey("R"), null));
        // Storage id 3 holds accented and CJK characters in its name, so this checks that the text
        // survives the sync unchanged.
        ConfigurationItem cafe = store.dataManager.getByStorageId(3, device);
        assertEquals("Café 日本", cafe.getDisplayName());
        // The rack column is a reference parameter. The cast gives the linked rack item, and the
        // parameter's own value text is the rack's display name.
        ConfigurationItem rack = ((ConfigurationItemParameter) cafe.getParameter(
                device.getParameterTypeByKey("view_rack_v1_rack_pk"))).getConfigurationItem();
        assertEquals("Baie Étoile", rack.getDisplayName());
        assertEquals("Baie Étoile", value(cafe, "view_rack_v1_rack_pk"));
        assertEquals("web-01 nginx", store.dataManager.getByStorageId(1, schema.getByKey("SVCD")).getDisplayName());
        // The device type's last updated time is stored after the full run. The final check shows
        // it lands one second past the newest last_changed the run took in.
        assertEquals("2024-01-14 12:00:01", com.evvelia.atlas.common.util.ObjectUtils.formatDate(
                store.jobStatisticsManager.getLastUpdatedTime(device)));

        try (Statement statement = store.cmdb.getConnection().createStatement()) {
            // Device 1 gets a new name and a newer last_changed. Device 2 gets only a new name,
            // and device 5 is deleted.
            statement.execute("UPDATE view_device_v1 SET name = 'web-01b', last_changed = TIMESTAMP '2024-02-01 00:00:00' WHERE device_pk = 1");
            statement.execute("UPDATE view_device_v1 SET name = 'not collected' WHERE device_pk = 2");
            statement.execute("DELETE FROM view_device_v1 WHERE device_pk = 5");
        }
        // The incremental run fetches only device 1, because only its last_changed is newer than
        // the stored time. Device 2 keeps its old name, and device 5 stays ACTIVE.
        assertTrue(task(store.transactionTemplate).execute(false, false));
        assertEquals(JobStatus.INCREMENTAL_COMPLETED, store.jobStatisticsManager.getCurrentJobStatus());
        assertEquals("web-01b", value(store.dataManager.getByStorageId(1, device), "view_device_v1_name"));
        assertEquals("db-01", value(store.dataManager.getByStorageId(2, device), "view_device_v1_name"));
        assertEquals(ConfigurationItemState.ACTIVE, store.dataManager.getByStorageId(5, device).getActivityState());

        // A full run reloads every row. Device 2's new name appears, and device 5, now gone from
        // the server, is kept but marked DISABLED, which drops the active count from 5 to 4.
        assertTrue(task(store.transactionTemplate).execute(false, true));
        assertEquals("not collected", value(store.dataManager.getByStorageId(2, device), "view_device_v1_name"));
        assertEquals(ConfigurationItemState.DISABLED, store.dataManager.getByStorageId(5, device).getActivityState());
        assertEquals(4, store.dataManager.getDbActiveByTypeCount(device, null));

        try (Statement statement = store.cmdb.getConnection().createStatement()) {
            // The rack name column is widened on the server and filled with 300 characters. Device
            // 2 gets a newer last_changed, so the next incremental run fetches it along with that
            // rack name.
            statement.execute("ALTER TABLE view_rack_v1 ALTER COLUMN name VARCHAR(400)");
            statement.execute("UPDATE view_rack_v1 SET name = REPEAT('x', 300) WHERE rack_pk = 1");
            statement.execute("UPDATE view_device_v1 SET last_changed = TIMESTAMP '2024-03-01 00:00:00' WHERE device_pk = 2");
        }
        // The run still returns true, but the device type's statistics end in ERROR. Its last
        // updated time stays one second past device 1's edited last_changed rather than moving to
        // device 2's later one.
        assertTrue(task(store.transactionTemplate).execute(false, false));
        assertEquals(ConfigurationItemCollectionStatistics.ConfigurationItemCollectionStatus.ERROR, store.jobStatisticsManager
                .getCurrentJobStatistics(schema).getConfigurationItemCollectionStatistics(device).getCollectionStatus());
        assertEquals("2024-02-01 00:00:01", com.evvelia.atlas.common.util.ObjectUtils.formatDate(
                store.jobStatisticsManager.getLastUpdatedTime(device)));
    }

    @Test
    public void abortEndsTheRunAbortedAndNoConnectionEndsItFailed() {
        // Before connect() there is no connection, so the run returns false and ends FAILED. With
        // no job running, abortCurrentJob returns false.
        assertFalse(task(store.transactionTemplate).execute(false, true));
        assertEquals(JobStatus.FAILED, store.jobStatisticsManager.getCurrentJobStatus());
        assertFalse(store.jobStatisticsManager.abortCurrentJob());

        store.connect();
        // The counter is an array because the anonymous class can only capture an effectively
        // final local.
        final int[] calls = {0};
        TransactionTemplate abortingAfterFirstPage = new TransactionTemplate() {
            public <T> T execute(TransactionCallback<T> action) {
                T result = action.doInTransaction();
                // The abort is requested after the third transaction callback has returned, while
                // the run is still going, so abortCurrentJob returns true here.
                if (++calls[0] == 3) {
                    assertTrue(store.jobStatisticsManager.abortCurrentJob());
                }
                return result;
            }
        };
        // The aborted run returns false, leaves no active devices and records no last updated time
        // for the device type.
        assertFalse(task(abortingAfterFirstPage).execute(false, true));
        assertEquals(JobStatus.ABORTED, store.jobStatisticsManager.getCurrentJobStatus());
        ConfigurationItemType device = store.dataManager.getCollectableSchema().getByKey("D");
        assertEquals(0, store.dataManager.getDbActiveByTypeCount(device, null));
        assertNull(store.jobStatisticsManager.getLastUpdatedTime(device));

        // While another run's status is SCANNING, a run with false as its first argument returns
        // false, and one with true goes ahead and succeeds.
        store.jobStatisticsManager.setJobStatus("another run", JobStatus.SCANNING, true);
        assertFalse(task(store.transactionTemplate).execute(false, false));
        assertTrue(task(store.transactionTemplate).execute(true, false));
    }
}
