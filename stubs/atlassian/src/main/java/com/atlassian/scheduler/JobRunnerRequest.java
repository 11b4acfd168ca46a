// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;

public interface JobRunnerRequest {
    JobConfig getJobConfig();

    JobId getJobId();
}
