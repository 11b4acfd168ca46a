// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;

public interface SchedulerService {
    JobDetails getJobDetails(JobId jobId);

    void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner);

    void unscheduleJob(JobId jobId);

    void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException;
}
