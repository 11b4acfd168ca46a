package com.evvelia.atlas.common.job.upgrade.v30;

import com.atlassian.extras.common.log.Logger;
import com.evvelia.atlas.common.job.D42PluginUpgradeTask;
import com.evvelia.atlas.common.job.upgrade.AbstractUpgradeExecutor;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.util.D42Exception;

/**
 * Plug-in 3.1 reads its item types from the stored schema instead of the fixed types of 2.9. This
 * step stores the default schema when none is stored. Its type keys are those of the fixed types,
 * and its parameter keys are those the model 31 upgrade gives the migrated rows
 * (upgrade-31-mapping.json) and those the 2.5 filter upgrade, which runs next, looks up.
 */
public class V29_31UpgradeExecutor extends AbstractUpgradeExecutor {
    private static final Logger.Log log = Logger.getInstance(V29_31UpgradeExecutor.class);

    public V29_31UpgradeExecutor(D42PluginUpgradeTask upgradeTask) {
        super(upgradeTask);
    }

    @Override
    public void execute() {
        D42DataManager dataManager = upgradeTask.getDataManager();
        if (dataManager.getSchema().isEmpty()) {
            try {
                dataManager.importDefaultSchema(false);
            } catch (D42Exception e) {
                log.error("Could not store the default schema", e);
            }
        }
    }
}
