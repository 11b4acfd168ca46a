// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.scheduler.config;

import java.util.Date;

public final class Schedule {
    private final String cronExpression;
    private final Date runOnceAt;

    private Schedule(String cronExpression, Date runOnceAt) {
        this.cronExpression = cronExpression;
        this.runOnceAt = runOnceAt;
    }

    public static Schedule forCronExpression(String cronExpression) {
        return new Schedule(cronExpression, null);
    }

    /**
     * Null for a run-once schedule.
     */
    public String getCronExpression() {
        return cronExpression;
    }

    public Date getRunOnceAt() {
        return runOnceAt;
    }

    /**
     * A null date means "now".
     */
    public static Schedule runOnce(Date runTime) {
        return new Schedule(null, runTime);
    }
}
