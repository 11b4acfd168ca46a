/*
 * Runs the shared data-update task as a scheduler job. runJob reads optional force-start and
 * full-rescan flags from the job's parameters, passes them to the inherited execute, and turns its
 * boolean result into a success or failure response. After each run, whether it returns or throws,
 * a job whose id is "d42RunOnceJob" makes the monitor call unregisterTemporary.
 */
package com.evvelia.atlas.confluence.job;

import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.evvelia.atlas.common.job.UpdateDataTask;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42JobStatisticsManager;
import com.evvelia.atlas.common.manager.D42SettingsManager;
import com.evvelia.atlas.common.util.ObjectUtils;
import com.evvelia.atlas.confluence.manager.D42ConfluenceDataUpdaterMonitorImpl;

public class D42ConfluenceUpdateDataTask extends UpdateDataTask implements JobRunner {
    public final static String FORCE_START_KEY = "forceStart";
    public final static String FULL_RESCAN_KEY = "fullRescan";
    /**
     * Used here only for the cleanup after the run-once job.
     */
    private final D42ConfluenceDataUpdaterMonitorImpl confluenceDataUpdaterMonitorImpl;

    public D42ConfluenceUpdateDataTask(D42SettingsManager d42SettingsManager, D42DataManager d42DataManager,
                                       TransactionTemplate transactionTemplate, D42JobStatisticsManager jobStatisticsManager,
                                       D42ConfluenceDataUpdaterMonitorImpl confluenceDataUpdaterMonitorImpl) {
        super(d42SettingsManager,d42DataManager,transactionTemplate, jobStatisticsManager);
        this.confluenceDataUpdaterMonitorImpl = confluenceDataUpdaterMonitorImpl;
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest request) {
        try {
            // Both flags stay false when the request, its config or its parameter map is null;
            // false is also the fallback passed to booleanValue.
            boolean forceRun = false;
            boolean fullRescan = false;
            if (request != null) {
                if ((request.getJobConfig() != null) && (request.getJobConfig().getParameters() != null)) {
                    forceRun = ObjectUtils.booleanValue(request.getJobConfig().getParameters().get(FORCE_START_KEY), false);
                    fullRescan = ObjectUtils.booleanValue(request.getJobConfig().getParameters().get(FULL_RESCAN_KEY), false);
                }
            }
            boolean result = execute(forceRun, fullRescan);
            // A false result is reported as a failed response, not thrown.
            if (!result) {
                return JobRunnerResponse.failed("Failed to execute job");
            }
            return JobRunnerResponse.success();
        } finally {
            // The check sits in finally so the cleanup also runs when execute throws; the job id
            // is compared by its string form.
            if ((request != null) && (request.getJobId()!=null) && (request.getJobId().toString().equals("d42RunOnceJob"))) {
                confluenceDataUpdaterMonitorImpl.unregisterTemporary();
            }
        }
    }
}
