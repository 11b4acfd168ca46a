package com.evvelia.atlas.common.manager;

import com.evvelia.atlas.common.job.ConfigurationItemCollectionStatistics;
import com.evvelia.atlas.common.job.JobStatistics;
import com.evvelia.atlas.common.job.JobStatus;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.core.schema.Schema;

import java.util.Date;

/**
 * Bookkeeping of the sync job, shared by the job thread and the admin pages. Every change is tied
 * to the session id of the run that makes it.
 */
public interface D42JobStatisticsManager {

    String generateSessionId();

    /**
     * Returns false, and changes nothing, while another run is under way, unless forceRun is set.
     */
    boolean startJob(Schema schema, String jobSessionId, boolean forceRun, boolean fullRescan);

    JobStatus getCurrentJobStatus();

    /**
     * Without force the status changes only for the current run, and a cancellation in progress
     * is kept.
     */
    void setJobStatus(String jobSessionId, JobStatus status, boolean force);

    boolean isPendingManually();

    void setPendingManually(boolean pendingManually);

    /**
     * The newest change time collected for the type, or null.
     */
    Date getLastUpdatedTime(ConfigurationItemType type);

    void setLastUpdatedTime(String jobSessionId, ConfigurationItemType type, Date lastUpdated);

    JobStatistics getCurrentJobStatistics(Schema schema);

    void updateConfigurationItemStatistics(Schema schema, String jobSessionId, ConfigurationItemType type, long collected, long total,
                                           ConfigurationItemCollectionStatistics.ConfigurationItemCollectionStatus status);

    void clearJobStatistics(JobStatistics jobStatistics);

    /**
     * Marks a running job CANCELLED; the job stops at its next check. Returns false when no job
     * runs.
     */
    boolean abortCurrentJob();
}
