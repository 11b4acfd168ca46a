/*
 * Base for upgrade steps that hold a shared plugin upgrade task and run through one no-argument
 * execute call.
 */
package com.evvelia.atlas.common.job.upgrade;

import com.evvelia.atlas.common.job.D42PluginUpgradeTask;

public abstract class AbstractUpgradeExecutor {

    protected final D42PluginUpgradeTask upgradeTask;

    protected AbstractUpgradeExecutor(D42PluginUpgradeTask upgradeTask) {
        this.upgradeTask = upgradeTask;
    }

    public abstract void execute();

}
