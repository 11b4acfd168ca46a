/*
 * Confluence variant of the plugin upgrade task. It passes the shared managers to
 * D42PluginUpgradeTask and supplies this plugin's key and the list of upgrade executors to run. It
 * also holds a SpaceManager, so the Confluence-specific executor can reach the spaces through this
 * task.
 */
package com.evvelia.atlas.confluence.job;

import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.evvelia.atlas.common.job.D42PluginUpgradeTask;
import com.evvelia.atlas.common.job.upgrade.AbstractUpgradeExecutor;
import com.evvelia.atlas.common.job.upgrade.v25.V24_25UpgradeExecutor;
import com.evvelia.atlas.common.job.upgrade.v29.V28_29UpgradeExecutor;
import com.evvelia.atlas.common.job.upgrade.v30.V29_31UpgradeExecutor;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42SettingsManager;
import com.evvelia.atlas.confluence.job.upgrade.v26.V25_V26ConfluenceUpgradeExecutor;

import java.util.ArrayList;
import java.util.List;

public class D42ConfluencePluginUpgradeTask extends D42PluginUpgradeTask {

    private final SpaceManager spaceManager;

    public D42ConfluencePluginUpgradeTask(D42SettingsManager settingsManager,
                                          PluginSettingsFactory pluginSettingsFactory,
                                          D42DataManager dataManager,
                                          SpaceManager spaceManager) {
        super(settingsManager, pluginSettingsFactory, dataManager);
        this.spaceManager = spaceManager;
    }

    @Override
    public String getPluginKey() {
        // Key that identifies this plugin to the parent upgrade task.
        return "com.evvelia.atlas.confluence.d42confluence";
    }

    @Override
    protected List<AbstractUpgradeExecutor> getExecutors() {
        // The list keeps the order added here, which is not version order: the 29_31 executor sits
        // before the 25_26 one.
        List<AbstractUpgradeExecutor> executors = new ArrayList<>();
        executors.add(new V24_25UpgradeExecutor(this));
        executors.add(new V29_31UpgradeExecutor(this));
        // This executor takes this task as D42ConfluencePluginUpgradeTask so it can call
        // getSpaceManager.
        executors.add(new V25_V26ConfluenceUpgradeExecutor(this));
        executors.add(new V28_29UpgradeExecutor(this));

        return executors;
    }

    /**
     * Used by V25_V26ConfluenceUpgradeExecutor during its construction.
     */
    public SpaceManager getSpaceManager() {
        return spaceManager;
    }
}
