/*
 * Keeps the plugin's cron setting and Confluence's scheduled job "d42defaultjob" in group
 * `GROUP_NAME` in step. `getNextFireDate` reads the job's state and writes its cron back into the
 * settings. `reSchedule` pushes the stored cron into the scheduler, or disables the job when the
 * cron is blank. `runOnce` triggers an immediate run unless one is already in progress. The
 * `ScheduledJobManager` is looked up lazily from the container and cached.
 */
package com.evvelia.atlas.confluence.manager;

import com.atlassian.confluence.schedule.ExecutionStatus;
import com.atlassian.confluence.schedule.ScheduledJobKey;
import com.atlassian.confluence.schedule.ScheduledJobStatus;
import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.extras.common.log.Logger;
import com.atlassian.spring.container.ContainerManager;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42DataUpdaterMonitor;
import com.evvelia.atlas.common.manager.D42JobStatisticsManager;
import com.evvelia.atlas.common.manager.D42SettingsManager;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.core.schema.Schema;
import com.evvelia.atlas.common.util.D42Exception;

import java.lang.reflect.Method;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronExpression;

public class D42ConfluenceDataUpdaterMonitorImpl implements
		D42DataUpdaterMonitor {

	private static final String GROUP_NAME = "com.evvelia.atlas.confluence.d42confluence";

	private static final Logger.Log log = Logger
			.getInstance(D42ConfluenceDataUpdaterMonitorImpl.class);

	private final D42SettingsManager d42SettingsManager;
	/**
	 * Not final because it is filled on first use by `getScheduledJobManager` rather than by the
	 * constructor.
	 */
	private ScheduledJobManager scheduledJobManager;
	private final D42JobStatisticsManager jobStatisticsManager;
	private final D42DataManager dataManager;

	public D42ConfluenceDataUpdaterMonitorImpl(
			D42SettingsManager d42SettingsManager,
			D42JobStatisticsManager jobStatisticsManager,
			D42DataManager dataManager) {
		this.d42SettingsManager = d42SettingsManager;
		this.jobStatisticsManager = jobStatisticsManager;
		this.dataManager = dataManager;
	}

	@Override
	public Date getNextFireDate() throws D42Exception {
		String cron = d42SettingsManager.getCron();
		ScheduledJobKey jobKey = new ScheduledJobKey(GROUP_NAME, "d42defaultjob");
		ScheduledJobStatus status = this
				.getScheduledJobManager().getScheduledJob(jobKey);

		String jobCron = null;
		if (status != null && status.isEnabled()) {
			jobCron = this.getScheduledJobManager()
					.getCronExpression(jobKey);
			// The scheduler wins any disagreement. For example, settings holding "0 0 * * * ?"
			// while the job runs "0 30 * * * ?" are rewritten to "0 30 * * * ?".
			if (jobCron != null && !jobCron.equals(cron)) {
				d42SettingsManager.setCron(jobCron);
			}
			// An enabled job with no cron expression clears the stored setting too.
			if (jobCron == null) {
				d42SettingsManager.setCron(null);
			}

			return status.getNextExecution();
		} else {
			// A missing or disabled job means no schedule, so any non-blank stored cron is cleared
			// and no next fire date is reported.
			if (!StringUtils.isBlank(cron)) {
				d42SettingsManager.setCron(null);
			}

			return null;
		}
	}

	@Override
	public boolean validateCronExpression(String cron) {
		// Follows Quartz parsing, which needs a seconds field: "0 0 12 * * ?" passes, the
		// five-field "0 12 * * *" does not.
		return CronExpression.isValidExpression(cron);
	}

	private void updateSchedule(ScheduledJobKey key, String cron)
			throws ReflectiveOperationException {
		// Resolve API incompatibility
		Object schedulerObject = this.getScheduledJobManager();
		Method updateMethod;
		// Looks up `updateSchedule` first and falls back to `updateCronJobSchedule`. If neither
		// exists, the `NoSuchMethodException` from the second lookup propagates.
		try {
			updateMethod = ScheduledJobManager.class
					.getMethod("updateSchedule", ScheduledJobKey.class,
							String.class);
		} catch (NoSuchMethodException e) {
			updateMethod = ScheduledJobManager.class.getMethod(
					"updateCronJobSchedule", ScheduledJobKey.class,
					String.class);
		}
		// An exception thrown inside the target method arrives wrapped in
		// `InvocationTargetException`.
		updateMethod.invoke(schedulerObject, key, cron);
	}

	@Override
	public void reSchedule() throws D42Exception {
		String cron = d42SettingsManager.getCron();
		ScheduledJobKey jobKey = new ScheduledJobKey(GROUP_NAME, "d42defaultjob");

		try {
			// A blank cron (null, empty or whitespace only) disables the job instead of updating
			// its schedule.
			if (StringUtils.isBlank(cron)) {
				this.getScheduledJobManager().disable(jobKey);
			} else {
				// The new expression is applied before the job is enabled, so enabling never
				// activates the previous schedule.
				this.updateSchedule(jobKey, cron);
				this.getScheduledJobManager().enable(jobKey);
			}
		} catch (Exception e) {
			log.error("reSchedule error ", e);
			// Every failure, reflective ones included, is logged and rethrown as a `D42Exception`
			// carrying the cause.
			throw new D42Exception("reSchedule error", e);
		}
	}

	public ScheduledJobManager getScheduledJobManager() {
		// If the container returns something that is not a `ScheduledJobManager`, the field stays
		// null and null is returned. The lookup is then tried again on the next call.
		if (this.scheduledJobManager == null) {
			Object scheduledJobManagerObject = ContainerManager
					.getComponent("scheduledJobManager");
			if (scheduledJobManagerObject instanceof ScheduledJobManager) {
				this.scheduledJobManager = (ScheduledJobManager) scheduledJobManagerObject;
			}
		}
		return this.scheduledJobManager;
	}

	@Override
	public boolean runOnce(boolean forceRun, boolean fullRescan)
			throws D42Exception {
		ScheduledJobKey jobKey = new ScheduledJobKey(GROUP_NAME, "d42defaultjob");
		// `forceRun` skips the status check. Otherwise a run starts only when the job's status is
		// neither `RUNNING` nor `DISABLED_MANUALLY_RUNNING`; the status is fetched separately for
		// each comparison.
		if (forceRun
				|| (!ExecutionStatus.RUNNING.equals(this
						.getScheduledJobManager().getScheduledJob(jobKey)
						.getStatus()) && !ExecutionStatus.DISABLED_MANUALLY_RUNNING
						.equals(this.getScheduledJobManager()
								.getScheduledJob(jobKey).getStatus()))) {
			if (fullRescan) {
				Schema schema = dataManager.getCollectableSchema();
				// A full rescan clears the last-updated time of every collectable configuration
				// item type before the run, so no type keeps its previous timestamp.
				for (ConfigurationItemType configurationItemType : schema) {
					jobStatisticsManager.setLastUpdatedTime(null,
							configurationItemType, null);
				}
			}
			// Set before `runNow`; the job clears it again when it starts executing.
			jobStatisticsManager.setPendingManually(true);
			this.getScheduledJobManager().runNow(jobKey);
			return true;
		} else {
			// False tells the caller that nothing was triggered because a run is already under
			// way.
			return false;
		}
	}

	@Override
	public boolean abortCurrentJob() {
		// The pending flag is cleared before delegating, whether or not the statistics manager
		// reports a successful abort.
		jobStatisticsManager.setPendingManually(false);
		return jobStatisticsManager.abortCurrentJob();
	}

}
