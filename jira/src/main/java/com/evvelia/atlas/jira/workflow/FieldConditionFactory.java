/*
 * Condition factory that reuses AbstractValidationFactory for the stored parameters and template
 * context; it keeps isValidatorMode false, so its templates receive no validatorMode flag.
 */
package com.evvelia.atlas.jira.workflow;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.sal.api.message.I18nResolver;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.jira.manager.D42JiraSettingsManager;

public class FieldConditionFactory extends AbstractValidationFactory implements WorkflowPluginConditionFactory {

    public FieldConditionFactory(D42DataManager dataManager, D42JiraSettingsManager jiraSettingsManager, CustomFieldManager customFieldManager, I18nResolver i18n) {
        super(dataManager, jiraSettingsManager, customFieldManager, i18n);
    }

}
