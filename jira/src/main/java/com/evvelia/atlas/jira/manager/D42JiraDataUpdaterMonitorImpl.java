/*
 * Manages the Jira scheduler jobs that run UpdateDataJob. At plugin start it registers the runner
 * under both job keys and schedules the cron job from the stored setting. reSchedule rebuilds the
 * cron job, and runOnce queues an immediate one-off run with the requested flags. abortCurrentJob
 * either cancels that pending run or asks the statistics manager to stop a running one, depending
 * on the pending flag the statistics manager keeps.
 */
package com.evvelia.atlas.jira.manager;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.caesium.cron.CaesiumCronExpressionValidator;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42DataUpdaterMonitor;
import com.evvelia.atlas.common.manager.D42JobStatisticsManager;
import com.evvelia.atlas.common.manager.D42SettingsManager;
import com.evvelia.atlas.common.util.D42Exception;
import com.evvelia.atlas.jira.job.UpdateDataJob;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Schedules the Jira sync job: the job "d42defaultjob" runs by the stored cron, and "d42RunOnceJob"
 * runs once when an administrator starts a sync. Both run UpdateDataJob, registered at start.
 */
public class D42JiraDataUpdaterMonitorImpl implements D42DataUpdaterMonitor, LifecycleAware {
    private static final Logger.Log log = Logger.getInstance(D42JiraDataUpdaterMonitorImpl.class);
    public static final String DEFAULT_JOB_KEY = "d42defaultjob";
    public static final String RUN_ONCE_JOB_KEY = "d42RunOnceJob";

    private final D42SettingsManager d42SettingsManager;
    private final D42JobStatisticsManager jobStatisticsManager;
    private final D42DataManager d42DataManager;
    private final SchedulerService schedulerService;
    private final TransactionTemplate transactionTemplate;

    public D42JiraDataUpdaterMonitorImpl(D42SettingsManager d42SettingsManager, D42JobStatisticsManager jobStatisticsManager,
                                         D42DataManager d42DataManager, SchedulerService schedulerService,
                                         TransactionTemplate transactionTemplate) {
        this.d42SettingsManager = d42SettingsManager;
        this.jobStatisticsManager = jobStatisticsManager;
        this.d42DataManager = d42DataManager;
        this.schedulerService = schedulerService;
        this.transactionTemplate = transactionTemplate;
    }

    /**
     * Only true flags are passed, under the keys UpdateDataJob reads.
     */
    private static Map<String, Serializable> createJobParameters(boolean forceStart, boolean fullRescan) {
        // For example, runOnce(true, false) passes only FORCE_START_KEY, and the cron job passes
        // an empty map.
        Map<String, Serializable> result = new HashMap<String, Serializable>();
        if (forceStart) {
            result.put(UpdateDataJob.FORCE_START_KEY, true);
        }
        if (fullRescan) {
            result.put(UpdateDataJob.FULL_RESCAN_KEY, true);
        }
        return result;
    }

    @Override
    public void onStart() {
        // One UpdateDataJob runner per key, so the cron job and the one-off run execute the same
        // code and differ only in parameters.
        for (String key : new String[] {DEFAULT_JOB_KEY, RUN_ONCE_JOB_KEY}) {
            schedulerService.registerJobRunner(JobRunnerKey.of(key),
                    new UpdateDataJob(d42SettingsManager, d42DataManager, transactionTemplate, jobStatisticsManager, this));
        }
        // A scheduling failure is logged and not rethrown, so plugin start goes on.
        try {
            reSchedule();
        } catch (D42Exception e) {
            log.error("Could not schedule the sync on start", e);
        }
    }

    @Override
    public Date getNextFireDate() throws D42Exception {
        try {
            JobDetails jobDetails = schedulerService.getJobDetails(JobId.of(DEFAULT_JOB_KEY));
            // Null when no cron job exists, as after a blank cron.
            return jobDetails == null ? null : jobDetails.getNextRunTime();
        } catch (RuntimeException e) {
            throw new D42Exception("Could not read the next sync time", e);
        }
    }

    @Override
    public boolean validateCronExpression(String cron) {
        // Checks the expression with the Caesium validator of the Atlassian scheduler used here.
        return new CaesiumCronExpressionValidator().isValid(cron);
    }

    /**
     * Replaces the scheduled job by one with the stored cron; a blank cron leaves none.
     */
    @Override
    public void reSchedule() throws D42Exception {
        String cron = d42SettingsManager.getCron();
        // Runs unconditionally, before the blank check, which is what leaves no job for a blank
        // cron.
        schedulerService.unscheduleJob(JobId.of(DEFAULT_JOB_KEY));
        if (StringUtils.isNotBlank(cron)) {
            try {
                schedulerService.scheduleJob(JobId.of(DEFAULT_JOB_KEY), JobConfig.forJobRunnerKey(JobRunnerKey.of(DEFAULT_JOB_KEY))
                        .withParameters(createJobParameters(false, false)).withSchedule(Schedule.forCronExpression(cron)));
            } catch (SchedulerServiceException e) {
                throw new D42Exception("Could not schedule the sync", e);
            }
        }
    }

    /**
     * Marks the run pending until the job starts; returns false when the scheduler refuses it.
     */
    @Override
    public boolean runOnce(boolean forceScan, boolean fullRescan) throws D42Exception {
        // Drops a leftover one-off job so the new one can take the same JobId.
        unregisterTemporary();
        // Set before scheduling, so abortCurrentJob can already see the run as pending.
        jobStatisticsManager.setPendingManually(true);
        try {
            // RUN_ONCE_PER_CLUSTER lets only one node run it, and a null date runs it as soon as
            // possible.
            schedulerService.scheduleJob(JobId.of(RUN_ONCE_JOB_KEY), JobConfig.forJobRunnerKey(JobRunnerKey.of(RUN_ONCE_JOB_KEY))
                    .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER).withParameters(createJobParameters(forceScan, fullRescan))
                    .withSchedule(Schedule.runOnce(null)));
            return true;
        } catch (SchedulerServiceException e) {
            log.error("Could not start the sync", e);
            return false;
        }
    }

    public void unregisterTemporary() {
        schedulerService.unscheduleJob(JobId.of(RUN_ONCE_JOB_KEY));
    }

    /**
     * A run still pending is taken off the schedule; a running one is told to stop.
     */
    @Override
    public boolean abortCurrentJob() {
        // While the run is pending, removing the one-off job is enough, and true is returned
        // without contacting the running job.
        if (jobStatisticsManager.isPendingManually()) {
            unregisterTemporary();
            jobStatisticsManager.setPendingManually(false);
            return true;
        }
        // Otherwise the result comes from the statistics manager's abort.
        return jobStatisticsManager.abortCurrentJob();
    }
}
