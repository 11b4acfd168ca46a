// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.scheduler.status;

import java.util.Date;

public interface JobDetails {
    Date getNextRunTime();
}
