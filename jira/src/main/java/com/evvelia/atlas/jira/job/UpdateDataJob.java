/*
 * Scheduler entry point for the common data update task. It reads two optional flags from the job
 * configuration, runs the update and maps its boolean outcome to a success or failed response. For
 * the job whose id is "d42RunOnceJob", it then unregisters the temporary monitor, whether the run
 * succeeded, failed or threw.
 */
package com.evvelia.atlas.jira.job;

import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.evvelia.atlas.common.job.UpdateDataTask;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42JobStatisticsManager;
import com.evvelia.atlas.common.manager.D42SettingsManager;
import com.evvelia.atlas.common.util.ObjectUtils;
import com.evvelia.atlas.jira.manager.D42JiraDataUpdaterMonitorImpl;

import java.io.Serializable;
import java.util.Map;

public class UpdateDataJob extends UpdateDataTask implements JobRunner {

    /**
     * Both keys are matched literally against the job config's parameter map, so whatever
     * schedules the job must use exactly these strings.
     */
    public static final String FORCE_START_KEY = "forseStart";
    public static final String FULL_RESCAN_KEY = "fullRescan";

    private final D42JiraDataUpdaterMonitorImpl jiraDataUpdaterMonitorImpl;

    public UpdateDataJob(
        final D42SettingsManager d42SettingsManager,
        final D42DataManager d42DataManager,
        final TransactionTemplate transactionTemplate,
        final D42JobStatisticsManager jobStatisticsManager,
        final D42JiraDataUpdaterMonitorImpl jiraDataUpdaterMonitorImpl) {
        super(d42SettingsManager, d42DataManager, transactionTemplate, jobStatisticsManager);

        this.jiraDataUpdaterMonitorImpl = jiraDataUpdaterMonitorImpl;
    }

    public JobRunnerResponse runJob(final JobRunnerRequest request) {
        try {
            boolean forceRun = false;
            boolean fullRescan = false;
            // If the request, its config or its parameters are null, both flags stay false.
            if ((request != null) && (request.getJobConfig() != null) && (request.getJobConfig().getParameters() != null)) {
                final Map<String, Serializable> parameters = request.getJobConfig().getParameters();
                // Conversion goes through Boolean.parseBoolean on the value's text, so only "true"
                // in any letter case enables a flag. "yes", "1" or a missing key all give false.
                forceRun = ObjectUtils.booleanValue(parameters.get(FORCE_START_KEY), false);
                fullRescan = ObjectUtils.booleanValue(parameters.get(FULL_RESCAN_KEY), false);
            }

            // A false result becomes a failed response with a fixed message. An exception is not
            // caught here and propagates after the finally block runs.
            final boolean result = execute(forceRun, fullRescan);
            if (!result) {
                return JobRunnerResponse.failed("Failed to execute job");
            }
            return JobRunnerResponse.success();
        }
        finally {
            // The job id is compared by its string form, so only the one-off run releases the
            // temporary monitor. Recurring runs leave it registered.
            if ((request != null) && (request.getJobId() != null) && (request.getJobId().toString().equals("d42RunOnceJob"))) {
                jiraDataUpdaterMonitorImpl.unregisterTemporary();
            }
        }
    }
}
