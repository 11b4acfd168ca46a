/*
 * Builds the workflow validator's configuration by reusing the shared validation factory, which it
 * switches into validator mode.
 */
package com.evvelia.atlas.jira.workflow;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.sal.api.message.I18nResolver;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.jira.manager.D42JiraSettingsManager;

public class FieldValidatorFactory extends AbstractValidationFactory implements WorkflowPluginValidatorFactory {

    public FieldValidatorFactory(D42DataManager dataManager, D42JiraSettingsManager jiraSettingsManager, CustomFieldManager customFieldManager, I18nResolver i18n) {
        super(dataManager, jiraSettingsManager, customFieldManager, i18n);
    }

    /**
     * Returning true selects the validator behaviour of the shared base factory instead of its
     * other mode.
     */
    @Override
    protected boolean isValidatorMode() {
        return true;
    }

}
