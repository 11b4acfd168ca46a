/*
 * Specialises the common upgrade task for Jira by giving its plugin key and the list of upgrade
 * executors to run. Each executor is built with this task as its argument. The two getters then
 * let those executors reach the Jira project manager and the Jira settings manager, which the
 * parent constructor does not take.
 */
package com.evvelia.atlas.jira.job;

import com.atlassian.jira.project.ProjectManager;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.evvelia.atlas.common.job.D42PluginUpgradeTask;
import com.evvelia.atlas.common.job.upgrade.AbstractUpgradeExecutor;
import com.evvelia.atlas.common.job.upgrade.v25.V24_25UpgradeExecutor;
import com.evvelia.atlas.common.job.upgrade.v29.V28_29UpgradeExecutor;
import com.evvelia.atlas.common.job.upgrade.v30.V29_31UpgradeExecutor;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42SettingsManager;
import com.evvelia.atlas.jira.job.upgrade.v26.V25_V26JiraUpgradeExecutor;
import com.evvelia.atlas.jira.manager.D42JiraSettingsManager;

import java.util.ArrayList;
import java.util.List;

public class D42JiraPluginUpgradeTask extends D42PluginUpgradeTask {

    private final ProjectManager projectManager;
    private final D42JiraSettingsManager jiraSettingsManager;

    public D42JiraPluginUpgradeTask(final D42SettingsManager settingsManager,
            final PluginSettingsFactory pluginSettingsFactory,
            final D42DataManager dataManager,
            final ProjectManager projectManager,
            final D42JiraSettingsManager jiraSettingsManager) {
        super(settingsManager, pluginSettingsFactory, dataManager);

        this.projectManager = projectManager;
        this.jiraSettingsManager = jiraSettingsManager;
    }

    /**
     * A fixed key that identifies this plugin to the common upgrade logic.
     */
    public String getPluginKey() {
        return "com.evvelia.atlas.jira.d42jira";
    }

    /**
     * A new list is built on each call. Executors appear in the order they are added: 2.4 to 2.5,
     * 2.9 to 3.1, 2.5 to 2.6, then 2.8 to 2.9.
     */
    @Override
    protected List<AbstractUpgradeExecutor> getExecutors() {
        List<AbstractUpgradeExecutor> executors = new ArrayList<>();

        //upgrading 2.4 version
        executors.add(new V24_25UpgradeExecutor(this));

        //upgrading 2.9 version
        executors.add(new V29_31UpgradeExecutor(this));

        //upgrading 2.5 version
        executors.add(new V25_V26JiraUpgradeExecutor(this));

        //upgrading 2.8 version
        executors.add(new V28_29UpgradeExecutor(this));

        //add upgrades above this line
        return executors;
    }

    /**
     * Exposed so executors holding this task can reach Jira projects.
     */
    public ProjectManager getProjectManager() {
        return projectManager;
    }

    /**
     * Returns the Jira-specific settings manager given to the constructor, distinct from the
     * common settings manager passed to the parent.
     */
    public D42JiraSettingsManager getJiraSettingsManager() {
        return jiraSettingsManager;
    }


}
