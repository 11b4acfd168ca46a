/*
 * Drives the Confluence data update job through the Atlassian scheduler. A recurring job under the
 * id "d42defaultjob" is timed by the cron string from the settings manager, and a one-shot job
 * under RUN_ONCE_JOB_KEY is started on demand. On start, both runner keys are bound to a
 * D42ConfluenceUpdateDataTask that receives this monitor, and only then is the recurring job
 * scheduled. The job statistics manager holds a pending-manually flag. runOnce sets it, and
 * abortCurrentJob reads it to choose between cancelling the queued one-shot job and stopping the
 * running one.
 */
package com.evvelia.atlas.confluence.manager;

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
import com.evvelia.atlas.confluence.job.D42ConfluenceUpdateDataTask;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class D42ConfluenceDataUpdaterMonitorImpl implements D42DataUpdaterMonitor, LifecycleAware {
  private static final Logger.Log log = Logger.getInstance(D42ConfluenceDataUpdaterMonitorImpl.class);
  
  private final D42SettingsManager d42SettingsManager;
  private final D42JobStatisticsManager jobStatisticsManager;
  private final D42DataManager d42DataManager;
  private final SchedulerService schedulerService;
  private final TransactionTemplate transactionTemplate;
  /**
   * Serves as both the runner key and the job id of the one-shot job, so registering the runner
   * and scheduling the job share one name.
   */
  public static final String RUN_ONCE_JOB_KEY = "d42RunOnceJob";

  public D42ConfluenceDataUpdaterMonitorImpl(D42SettingsManager d42SettingsManager, D42JobStatisticsManager jobStatisticsManager, D42DataManager d42DataManager, SchedulerService schedulerService, TransactionTemplate transactionTemplate) {
    this.d42SettingsManager = d42SettingsManager;
    this.schedulerService = schedulerService;
    this.d42DataManager = d42DataManager;
    this.transactionTemplate = transactionTemplate;
    this.jobStatisticsManager = jobStatisticsManager;
  }

  /**
   * Builds the recurring job config from the cron schedule plus an empty parameter map, since both
   * flags passed in are false.
   */
  private JobConfig createJobConfig(String key, String cron) {
    return JobConfig.forJobRunnerKey(JobRunnerKey.of(key))
        .withParameters(createTaskParameters(false, false))
        .withSchedule(Schedule.forCronExpression(cron));
  }

  /**
   * Adds a flag only when it is true, so the map holds just the enabled options; for example
   * (true, false) gives {forceStart=true} and (false, false) gives an empty map.
   */
  private Map<String, Serializable> createTaskParameters(boolean forceStart, boolean fullRescan) {
    Map<String, Serializable> result = new HashMap<String, Serializable>();
    if (forceStart) {
      result.put("forceStart", forceStart);
    }
    if (fullRescan) {
      result.put("fullRescan", fullRescan);
    }
    return result;
  }

  /**
   * Returns null when the recurring job has no details or no next run time, as after reSchedule
   * found a blank cron; any scheduler failure is logged and rethrown as D42Exception.
   */
  public Date getNextFireDate() throws D42Exception {
    Date nextFireDate = null;

    try {
      JobDetails jobDetails = schedulerService.getJobDetails(JobId.of("d42defaultjob"));
      if(jobDetails != null && jobDetails.getNextRunTime() != null){
        nextFireDate = jobDetails.getNextRunTime();
      }
    } catch (Exception e) {
      log.error("getNextFireDate error ", e);
      throw new D42Exception("getNextFireDate error", e);
    }
    return nextFireDate;
  }

  public boolean validateCronExpression(String cron) {
    // A fresh Caesium validator is built on each call, and validating does not change any
    // scheduled job.
    CaesiumCronExpressionValidator cronExpressionValidator= new CaesiumCronExpressionValidator();
    return cronExpressionValidator.isValid(cron);
  }

  private void registerJob(String key) {
    // Each key gets its own task instance of the same class, and each instance is handed this
    // monitor along with the managers and transaction template.
    schedulerService.registerJobRunner(JobRunnerKey.of(key),
                                       new D42ConfluenceUpdateDataTask(
                                           d42SettingsManager,
                                           d42DataManager,
                                           transactionTemplate,
                                           jobStatisticsManager,
                                           this
                                       ));
  }

  private void registerTemporary(boolean forceStart, boolean fullRescan) throws SchedulerServiceException {
    // Drops any earlier queued one-shot job first, so repeated requests leave a single job under
    // this id.
    schedulerService.unscheduleJob(JobId.of(RUN_ONCE_JOB_KEY));
    // Marked pending before scheduling so abortCurrentJob can cancel the job while it is still
    // queued.
    jobStatisticsManager.setPendingManually(true);
    // RUN_ONCE_PER_CLUSTER lets a single node run it, and a runOnce schedule with a null date
    // means run as soon as possible.
    final JobConfig jobConfig = JobConfig.forJobRunnerKey(JobRunnerKey.of(RUN_ONCE_JOB_KEY))
        .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
        .withParameters(createTaskParameters(forceStart, fullRescan))
        .withSchedule(Schedule.runOnce(null));
    schedulerService.scheduleJob(JobId.of(RUN_ONCE_JOB_KEY), jobConfig);
  }

  public void unregisterTemporary() {
    schedulerService.unscheduleJob(JobId.of(RUN_ONCE_JOB_KEY));
  }

  /**
   * Runners are registered before reSchedule so the scheduled job has a runner to call; a
   * D42Exception becomes a RuntimeException, so startup fails rather than continuing without a
   * schedule.
   */
  public void onStart() {
    try {
      registerJob("d42defaultjob");
      registerJob(RUN_ONCE_JOB_KEY);
      reSchedule();
    } catch (D42Exception e) {
      log.error("Exception on schedule on start", e);
      throw new RuntimeException("Could not start the schedule", e);
    }
  }

  public void reSchedule() throws D42Exception {
    String cron = d42SettingsManager.getCron();
    try {
      // Unscheduling first means a blank cron leaves no recurring job at all, and a new cron
      // replaces the old schedule.
      schedulerService.unscheduleJob(JobId.of("d42defaultjob"));

      if (StringUtils.isBlank(cron)) {
        return;
      }

      final JobConfig jobConfig = createJobConfig("d42defaultjob", cron);
      schedulerService.scheduleJob(JobId.of("d42defaultjob"), jobConfig);
    } catch (Exception e) {
      log.error("reSchedule error ", e);
      throw new D42Exception("reSchedule error", e);
    }
  }

  /**
   * Only SchedulerServiceException is turned into a false result; other runtime failures propagate
   * to the caller.
   */
  public boolean runOnce(boolean forceRun, boolean fullRescan) throws D42Exception {
    try {
      registerTemporary(forceRun, fullRescan);
      return true;
    } catch (SchedulerServiceException e) {
      log.error("runOnce error ", e);
      return false;
    }
  }

  public boolean abortCurrentJob() {
    // A queued one-shot job is only unscheduled and the flag cleared. Otherwise the statistics
    // manager is asked to stop a run already under way, and its answer is returned.
    if(jobStatisticsManager.isPendingManually()) {
      //Pending jobs will be changed state to cancel
      log.error("Pending job abort");
      unregisterTemporary();
      jobStatisticsManager.setPendingManually(false);
      return true;
    }
    //Start canceling own already started job
    log.error("Aborting execution");
    return jobStatisticsManager.abortCurrentJob();
  }
}
