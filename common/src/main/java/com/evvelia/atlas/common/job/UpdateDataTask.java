/*
 * Runs one synchronisation of configuration items from Device42 into local storage and reports
 * progress through the job statistics manager. execute loads the schema (importing the default one
 * when it is empty) and starts a job under a fresh session id. It then walks every type in the
 * schema, fetching pages over REST either in full or only since the type's stored last-updated
 * time, and stores each page in its own transaction. Cancellation is polled between pages and
 * between types through the shared job status: a CANCELLED job is moved to ROLLBACK and ends as
 * ABORTED. After collection the schema is reloaded and non-primitive filters are reapplied before
 * the job is marked completed.
 */
package com.evvelia.atlas.common.job;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42JobStatisticsManager;
import com.evvelia.atlas.common.manager.D42SettingsManager;
import com.evvelia.atlas.common.model.D42ConnectionInfo;
import com.evvelia.atlas.common.model.core.Filter;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.core.schema.Schema;
import com.evvelia.atlas.common.remote.Device42RestClient;
import com.evvelia.atlas.common.util.D42Exception;
import com.evvelia.atlas.common.util.PartialCIList;

import java.util.Date;
import java.util.List;

public class UpdateDataTask {

    public static final String TYPES_COUNT = "typesCount";

    private static final Logger.Log log =  Logger.getInstance(UpdateDataTask.class);

    private final D42SettingsManager d42SettingsManager;
    private final D42DataManager d42DataManager;
    private final TransactionTemplate transactionTemplate;
    private final D42JobStatisticsManager jobStatisticsManager;

    public UpdateDataTask(D42SettingsManager d42SettingsManager,
                          D42DataManager d42DataManager,
                          TransactionTemplate transactionTemplate,
                          D42JobStatisticsManager jobStatisticsManager) {
        this.d42SettingsManager = d42SettingsManager;
        this.d42DataManager = d42DataManager;
        this.transactionTemplate = transactionTemplate;
        this.jobStatisticsManager = jobStatisticsManager;
    }

    /**
     * Called between pages and between types; throws D42Exception when the job has been cancelled,
     * otherwise returns without effect.
     */
    private void checkCancellation(String jobSessionId) throws D42Exception {
        JobStatus jobStatus = jobStatisticsManager.getCurrentJobStatus();
        if (jobStatus == JobStatus.CANCELLED) {
            // The first check that sees CANCELLED moves the job to ROLLBACK; later checks see
            // ROLLBACK and only throw, so the status changes once and execute's catch ends the job
            // as ABORTED.
            jobStatisticsManager.setJobStatus(jobSessionId, JobStatus.ROLLBACK, true);
            throw new D42Exception("Job cancelled");
        } else if (jobStatus == JobStatus.ROLLBACK){
            throw new D42Exception("Job cancelled");
        }
    }

    /**
     * Exceptions are logged and returned as false; the caller then ends the collection of the
     * type.
     */
    private boolean addResultsInTransaction(final PartialCIList cis, final boolean deactivateCIs) {
        Boolean result = transactionTemplate.execute(new TransactionCallback<Boolean>() {
            public Boolean doInTransaction() {
                try {
                    // deactivateCIs is true only for the first page of a fetch without a cutoff,
                    // as passed in by getUpdatedAfter.
                    d42DataManager.createOrUpdateCIs(cis, deactivateCIs);
                    return true;
                } catch (Exception e) {
                    log.error("Failed to add CIs to the list", e);
                    return false;
                }
            }
        });
        return result;
    }

    /**
     * Returns false when the schema reload or any filter application throws; execute then fails
     * the job with "Failed to reapply the filters".
     */
    private boolean postProcessInTransaction() {
        Boolean result = transactionTemplate.execute(new TransactionCallback<Boolean>() {
            public Boolean doInTransaction() {
                try {
                    log.info("All items collected. Fixing CI parameters");
                    loadSchemaInTransaction();

                    log.info("CI parameters fixed. Reapplying filters");
                    List<Filter> filters = d42DataManager.getNonPrimitiveFilters();
                    // Filters are reapplied in list order inside one transaction, so a throwing
                    // filter stops the rest and the method returns false.
                    for (Filter filter : filters) {
                        d42DataManager.applyFilter(filter, 1000);
                    }
                    return true;
                } catch (Exception e) {
                    log.error("Failed to add CIs to the list", e);
                    return false;
                }
            }
        });
        return result;
    }

    /**
     * Returns null instead of throwing when the schema cannot be read; execute calls isEmpty on
     * the result, so a null there ends in its catch as FAILED.
     */
    private Schema loadSchemaInTransaction() {
        Schema result = transactionTemplate.execute(new TransactionCallback<Schema>() {
            public Schema doInTransaction() {
                try {
                    log.info("Collecting schema");
                    return d42DataManager.getCollectableSchema();
                } catch (Exception e) {
                    log.error("Failed to gather schema", e);
                    return null;
                }
            }
        });
        return result;
    }

    /**
     * Returns true only when every step through post-processing succeeds; an exception sets
     * FAILED, or ABORTED if the job was rolling back, and returns false. forceRun and fullRescan
     * go to startJob; fullRescan also chooses full over incremental fetching and the final status.
     */
    public boolean execute(boolean forceRun, boolean fullRescan) {
        // Generated first so that every status update of this run, including those in the catch,
        // carries the same session id.
        String jobSessionId = jobStatisticsManager.generateSessionId();
        try {
            Schema schema = loadSchemaInTransaction();
            // An empty schema triggers an import of the default schema, then a reload so the loop
            // below sees the imported types.
            if (schema.isEmpty()) {
                d42DataManager.importDefaultSchema(false);
                schema = loadSchemaInTransaction();
            }
            checkCancellation(jobSessionId);
            boolean jobStartResult = jobStatisticsManager.startJob(schema, jobSessionId, forceRun, fullRescan);
            // Cleared before the start result is checked, so it is reset even when startJob
            // returns false.
            jobStatisticsManager.setPendingManually(false);
            // A refused start returns false directly, leaving the job status as it is and
            // bypassing the catch.
            if (!jobStartResult) {
                log.error("Start job failed, skipping");
                return false;
            }
            log.info("Starting D42 update task: " + new Date() + ", full rescan: " + fullRescan);
            D42ConnectionInfo d42ConnectionInfo = d42SettingsManager.getConnectionInfo();
            // A missing or unconfigured connection throws, which the catch records as FAILED.
            if (d42ConnectionInfo == null || !d42ConnectionInfo.isConfigured()) {
                throw new D42Exception("Device42 connection is not configured");
            }
            Device42RestClient restClient = new Device42RestClient(d42ConnectionInfo.getBaseUrl(),
                    d42ConnectionInfo.getUsername(), d42ConnectionInfo.getPassword(), d42ConnectionInfo.getDefaultLimit());
            jobStatisticsManager.setJobStatus(jobSessionId, JobStatus.SCANNING, false);
            // Becomes true once any single type finishes without throwing; later failed types do
            // not reset it.
            boolean collectionSucceeded = false;
            for (final ConfigurationItemType type : schema) {
                log.info("Collecting " + type.getName() + " entities");
                try {
                    if (fullRescan) {
                        getAll(restClient, schema, type, jobSessionId);
                    } else {
                        // Types without a last-updated field get a null cutoff, so even an
                        // incremental run fetches them in full, including deactivation of their
                        // old items.
                        Date lastUpdatedTime = null;
                        if (type.hasLastUpdated()) {
                            lastUpdatedTime = jobStatisticsManager.getLastUpdatedTime(type);
                        }
                        getUpdatedAfter(restClient, schema, type, jobSessionId, lastUpdatedTime);
                    }
                    collectionSucceeded = true;
                } catch (Exception e) {
                    JobStatistics jobStatistics = jobStatisticsManager.getCurrentJobStatistics(schema);
                    final long total = jobStatistics.getConfigurationItemCollectionStatistics(type).getTotal();
                    long collected = jobStatistics.getConfigurationItemCollectionStatistics(type).getCollected();
                    jobStatisticsManager.updateConfigurationItemStatistics(schema, jobSessionId, type, collected, total,
                            ConfigurationItemCollectionStatistics.ConfigurationItemCollectionStatus.ERROR);
                    log.error("Failed to collect " + type.getName(), e);
                }
                // Sits outside the per-type try, so a cancellation caught above as a type error is
                // thrown again here (the status is ROLLBACK by then) and leaves the loop.
                checkCancellation(jobSessionId);
            }
            jobStatisticsManager.setJobStatus(jobSessionId, JobStatus.POST_PROCESSING, false);
            checkCancellation(jobSessionId);
            // If every type failed, the job ends as FAILED.
            if (!collectionSucceeded) {
                throw new D42Exception("Failed to synch, no data collected");
            }
            if (!postProcessInTransaction()) {
                throw new D42Exception("Failed to reapply the filters");
            }
            jobStatisticsManager.setJobStatus(jobSessionId, fullRescan ?
                    JobStatus.COMPLETED : JobStatus.INCREMENTAL_COMPLETED, false);
        } catch (Exception ex) {
            log.error("Error updating D42 data", ex);
            // A job moved to ROLLBACK by checkCancellation ends as ABORTED rather than FAILED.
            if (jobStatisticsManager.getCurrentJobStatus() == JobStatus.ROLLBACK) {
                jobStatisticsManager.setJobStatus(jobSessionId, JobStatus.ABORTED, true);
                return false;
            }
            jobStatisticsManager.setJobStatus(jobSessionId, JobStatus.FAILED, true);
            return false;
        } finally {
            log.info("D42 update task finished: " + new Date());
        }
        return true;
    }

    /**
     * A full fetch is an incremental fetch with no cutoff.
     */
    private long getAll(Device42RestClient restClient, Schema schema, final ConfigurationItemType type, String jobSessionId)
            throws D42Exception {
        return getUpdatedAfter(restClient, schema, type, jobSessionId, null);
    }

    /**
     * Fetches the type page by page, stores each page, publishes the counts and returns the final
     * collected count; a null updatedAfter means a full fetch.
     */
    private long getUpdatedAfter(Device42RestClient restClient, Schema schema, final ConfigurationItemType type, String jobSessionId,
                                 Date updatedAfter) throws D42Exception {
        log.debug("Starting " + type.getName() + " collection");
        log.debug("Updated after: " + updatedAfter);
        long collected;
        long total;
        // Incremental counts build on the previous run: previous total 500 and collected 500, with
        // 20 items changed since the cutoff, give total 520 with collected starting at 500.
        if (updatedAfter != null) {
            JobStatistics jobStatistics = jobStatisticsManager.getCurrentJobStatistics(schema);
            collected = jobStatistics.getConfigurationItemCollectionStatistics(type).getCollected();
            total = restClient.getAmount(type, updatedAfter) + jobStatistics.getConfigurationItemCollectionStatistics(type).getTotal();
        } else {
            total = restClient.getAmount(type, updatedAfter);
            collected = 0;
        }
        jobStatisticsManager.updateConfigurationItemStatistics(schema, jobSessionId, type, 0, total,
                ConfigurationItemCollectionStatistics.ConfigurationItemCollectionStatus.COLLECTING);
        long limit = restClient.getDefaultLimit();
        Date lastUpdated = null;
        if (updatedAfter != null) {
            lastUpdated = updatedAfter;
        }
        // In a full fetch with nothing on the remote side, the loop runs no pages, so no page
        // carries the deactivate flag; the type's items are deactivated here instead.
        if (total == 0 && updatedAfter == null) {
            transactionTemplate.execute(new TransactionCallback<Object>() {
                public Object doInTransaction() {
                    d42DataManager.deactivateCIs(type);
                    return null;
                }
            });
        }
        // Offsets step by the client's default limit: total 250 and limit 100 give pages at
        // offsets 0, 100 and 200.
        for (long offset = 0; offset < total ; offset += limit) {
            checkCancellation(jobSessionId);
            PartialCIList partialResult = restClient.get(schema, type, limit, offset, updatedAfter);
            // lastUpdated starts at the cutoff (or null) and is folded with each page through
            // getMostUpdated.
            if (type.hasLastUpdated()) {
                lastUpdated = partialResult.getMostUpdated(lastUpdated);
            }
            // Only the first page of a full fetch asks the data manager to deactivate CIs; a store
            // failure throws, and execute records it as ERROR for this type.
            if (!addResultsInTransaction(partialResult, offset == 0 && updatedAfter == null)) {
                throw new D42Exception("Failed to store the collected " + type.getName() + " entities");
            }
            collected += partialResult.size();
            jobStatisticsManager.updateConfigurationItemStatistics(schema, jobSessionId, type, collected, total,
                    ConfigurationItemCollectionStatistics.ConfigurationItemCollectionStatus.COLLECTING);
            log.debug("Added " + partialResult.size() + " items, totally collected " + collected +
                    (type.hasLastUpdated() ? " last updated found " + lastUpdated: ""));
        }
        if (type.hasLastUpdated()) {
            // Stores the newest time seen, or the cutoff it started from; it stays null when a
            // full fetch ran no pages.
            jobStatisticsManager.setLastUpdatedTime(jobSessionId, type, lastUpdated);
        }
        // In an incremental run, total and collected are capped at the number of active items
        // stored for the type: total 520, collected 520 and 505 active rows make both 505.
        if (updatedAfter != null) {
            int count = transactionTemplate.execute(new TransactionCallback<Integer>() {
                public Integer doInTransaction() {
                    return d42DataManager.getDbActiveByTypeCount(type, null);
                }
            });
            if (count < total) {
                total = count;
            }
            if (count < collected) {
                collected = count;
            }
        }
        jobStatisticsManager.updateConfigurationItemStatistics(schema, jobSessionId, type, collected, total,
                ConfigurationItemCollectionStatistics.ConfigurationItemCollectionStatus.DONE);
        log.debug("Finishing " + type.getName() + " collection");
        return collected;
    }
}
