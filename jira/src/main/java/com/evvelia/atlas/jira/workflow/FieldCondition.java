/*
 * Workflow condition that lets a transition through only when the Device42 field validation
 * inherited from AbstractValidation passes for the issue in the transient variables.
 */
package com.evvelia.atlas.jira.workflow;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.sal.api.message.I18nResolver;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42SettingsManager;
import com.evvelia.atlas.jira.manager.D42JiraSettingsManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class FieldCondition extends AbstractValidation implements Condition {

    private static Logger.Log log = Logger.getInstance(FieldCondition.class);

    public FieldCondition(CustomFieldManager customFieldManager, D42JiraSettingsManager jiraSettingsManager, D42DataManager dataManager, D42SettingsManager settingsManager, I18nResolver i18n) {
        super(customFieldManager, jiraSettingsManager, dataManager, settingsManager, i18n);
    }

    @Override
    public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        Object issueObject = transientVars.get("issue");
        if (issueObject instanceof Issue) {
            Issue issue = (Issue) issueObject;
            try {
                passes(issue, args);
                return true;
            } catch (InvalidInputException e) {
                // InvalidInputException is the expected outcome of a failed check, so it returns
                // false without logging.
                return false;
            } catch (Exception e) {
                log.error("Failed to check condition", e);
                return false;
            }
        }
        return false;
    }
}
