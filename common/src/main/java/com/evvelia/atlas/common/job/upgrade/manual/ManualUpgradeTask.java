/*
 * Base for manual upgrade steps whose doUpgrade may fail with D42Exception.
 */
package com.evvelia.atlas.common.job.upgrade.manual;

import com.evvelia.atlas.common.util.D42Exception;

public abstract class ManualUpgradeTask {

    public abstract void doUpgrade() throws D42Exception;
}
