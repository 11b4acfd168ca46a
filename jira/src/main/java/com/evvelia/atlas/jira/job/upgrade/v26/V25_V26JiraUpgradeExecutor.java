/*
 * Supplies the Jira ids for the shared version 25 to 26 upgrade: first-level ids are the id of
 * each project, and second-level ids are the ids of the custom fields whose type is the D42
 * connector field type. Both lists are captured once in the constructor, so projects or fields
 * added after construction are not seen by the upgrade.
 */
package com.evvelia.atlas.jira.job.upgrade.v26;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.evvelia.atlas.common.job.upgrade.v26.V25_26UpgradeExecutor;
import com.evvelia.atlas.jira.job.D42JiraPluginUpgradeTask;
import com.evvelia.atlas.jira.manager.D42JiraSettingsManager;

import java.util.ArrayList;
import java.util.List;

public class V25_V26JiraUpgradeExecutor extends V25_26UpgradeExecutor {

    private final List<Long> firstLevelIds;
    private final List<Long> secondLevelIds;
    public V25_V26JiraUpgradeExecutor(D42JiraPluginUpgradeTask upgradeTask) {
        super(upgradeTask);
        ProjectManager projectManager = upgradeTask.getProjectManager();
        D42JiraSettingsManager jiraSettingsManager = upgradeTask.getJiraSettingsManager();


        firstLevelIds = new ArrayList<Long>();
        for (Project project : projectManager.getProjectObjects()) {
            firstLevelIds.add(project.getId());
        }

        secondLevelIds = new ArrayList<Long>();
        for (CustomField customField : jiraSettingsManager.getD42CustomFields()) {
            secondLevelIds.add(customField.getIdAsLong());
        }
    }

    @Override
    protected List<Long> getFirstLevelIds() {
        return firstLevelIds;
    }

    @Override
    protected List<Long> getSecondLevelIds(long firstLevelId) {
        // firstLevelId is ignored, so every project gets the same field id list, and each call
        // returns the same list instance.
        return secondLevelIds;
    }
}
