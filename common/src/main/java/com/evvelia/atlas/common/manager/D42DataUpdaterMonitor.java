/*
 * Contract for controlling the scheduled data update job: next fire date, cron validation,
 * rescheduling, single runs and aborting.
 */
package com.evvelia.atlas.common.manager;

import com.evvelia.atlas.common.util.D42Exception;

import java.util.Date;

public interface D42DataUpdaterMonitor {

    Date getNextFireDate() throws D42Exception;

    boolean validateCronExpression(String cron);

    void reSchedule() throws D42Exception;

    boolean runOnce(boolean forceScan, boolean fullRescan) throws D42Exception;

    boolean abortCurrentJob();

}
