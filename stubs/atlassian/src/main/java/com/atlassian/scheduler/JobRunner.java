// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.scheduler;

public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
