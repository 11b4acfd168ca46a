/*
 * Quartz job that performs one scheduled data collection. It clears the manual-pending flag,
 * builds an `UpdateDataTask` from the four injected managers and runs it. A false result becomes a
 * `JobExecutionException`, so the scheduler sees the run as failed.
 */
package com.evvelia.atlas.confluence.job;

import com.atlassian.quartz.jobs.AbstractJob;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.evvelia.atlas.common.job.UpdateDataTask;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42JobStatisticsManager;
import com.evvelia.atlas.common.manager.D42SettingsManager;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class D42ConfluenceUpdateDataTask extends AbstractJob {
	private final D42SettingsManager d42SettingsManager;
	private final D42DataManager d42DataManager;
	private final TransactionTemplate transactionTemplate;
	private final D42JobStatisticsManager jobStatisticsManager;

	public D42ConfluenceUpdateDataTask(D42SettingsManager d42SettingsManager,
			D42DataManager d42DataManager,
			TransactionTemplate transactionTemplate,
			D42JobStatisticsManager jobStatisticsManager) {
		this.d42SettingsManager = d42SettingsManager;
		this.d42DataManager = d42DataManager;
		this.transactionTemplate = transactionTemplate;
		this.jobStatisticsManager = jobStatisticsManager;
	}

	@Override
	public void doExecute(JobExecutionContext context)
			throws JobExecutionException {
		// Cleared before the update starts, so a flag set by a manual trigger is consumed as soon
		// as the job begins, even if the update then fails.
		jobStatisticsManager.setPendingManually(false);
		UpdateDataTask updateDataTask = new UpdateDataTask(d42SettingsManager,
				d42DataManager, transactionTemplate, jobStatisticsManager);
		// Every scheduled run calls the task with both flags false.
		boolean result = updateDataTask.execute(false, false);
		if (!result) {
			throw new JobExecutionException("Failed to collect data");
		}
	}
}
