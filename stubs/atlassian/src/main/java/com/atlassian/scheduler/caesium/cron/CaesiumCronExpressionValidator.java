// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.scheduler.caesium.cron;

import org.quartz.CronExpression;

public class CaesiumCronExpressionValidator {
    public boolean isValid(String cronExpression) {
        return cronExpression != null && CronExpression.isValidExpression(cronExpression);
    }
}
