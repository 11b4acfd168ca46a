// Stand-in for the host's scheduler: cron (quartz syntax) and run-once jobs on a small thread pool.
package com.evvelia.atlas.standin;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.quartz.CronExpression;

/**
 * A cron job runs at each time its expression gives until it is unscheduled; a run-once job runs
 * once, at its time or at once, and is then removed.
 */
public class StandInSchedulerService implements SchedulerService {
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<JobRunnerKey, JobRunner>();
    /**
     * Jobs are kept only in these in-memory maps, whatever their run mode, so every schedule is
     * lost when this object goes. The host's scheduler instead stores cluster-wide jobs in its
     * database, where they outlive a restart.
     */
    private final Map<JobId, ScheduledJob> jobs = new ConcurrentHashMap<JobId, ScheduledJob>();

    private final class ScheduledJob implements JobDetails {
        private final JobId jobId;
        private final JobConfig jobConfig;
        private final CronExpression cron;
        private volatile Date nextRunTime;
        private volatile ScheduledFuture<?> future;

        ScheduledJob(JobId jobId, JobConfig jobConfig, CronExpression cron) {
            this.jobId = jobId;
            this.jobConfig = jobConfig;
            this.cron = cron;
        }

        public Date getNextRunTime() {
            return nextRunTime;
        }

        void scheduleNext() {
            Date now = new Date();
            Date runOnceAt = jobConfig.getSchedule().getRunOnceAt();
            nextRunTime = cron != null ? cron.getNextValidTimeAfter(now) : runOnceAt != null ? runOnceAt : now;
            if (nextRunTime == null) {
                jobs.remove(jobId, this);
                return;
            }
            future = executor.schedule(this::run, Math.max(0, nextRunTime.getTime() - now.getTime()), TimeUnit.MILLISECONDS);
        }

        private void run() {
            JobRunner runner = runners.get(jobConfig.getJobRunnerKey());
            try {
                if (runner != null) {
                    runner.runJob(new JobRunnerRequest() {
                        public JobConfig getJobConfig() {
                            return jobConfig;
                        }

                        public JobId getJobId() {
                            return jobId;
                        }
                    });
                }
            } finally {
                if (cron != null && jobs.get(jobId) == this) {
                    scheduleNext();
                } else {
                    jobs.remove(jobId, this);
                }
            }
        }
    }

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        CronExpression cron = null;
        if (jobConfig.getSchedule().getCronExpression() != null) {
            try {
                cron = new CronExpression(jobConfig.getSchedule().getCronExpression());
            } catch (ParseException e) {
                throw new SchedulerServiceException("Invalid cron expression: " + e.getMessage());
            }
        }
        unscheduleJob(jobId);
        ScheduledJob job = new ScheduledJob(jobId, jobConfig, cron);
        jobs.put(jobId, job);
        job.scheduleNext();
    }

    @Override
    public void unscheduleJob(JobId jobId) {
        ScheduledJob job = jobs.remove(jobId);
        if (job != null && job.future != null) {
            job.future.cancel(false);
        }
    }

    @Override
    public JobDetails getJobDetails(JobId jobId) {
        return jobs.get(jobId);
    }
}
