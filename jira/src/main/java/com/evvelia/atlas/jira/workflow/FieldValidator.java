/*
 * Runs as a workflow validator: it takes the issue from the transient variables and passes it,
 * with the validator arguments, to the inherited passes check. An InvalidInputException raised by
 * that check propagates unchanged. Any other exception is logged and rethrown as an
 * InvalidInputException.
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
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class FieldValidator extends AbstractValidation implements Validator {

    private static Logger.Log log = Logger.getInstance(FieldValidator.class);

    public FieldValidator(CustomFieldManager customFieldManager, D42JiraSettingsManager jiraSettingsManager, D42DataManager dataManager, D42SettingsManager settingsManager, I18nResolver i18n) {
        super(customFieldManager, jiraSettingsManager, dataManager, settingsManager, i18n);
    }

    public void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException, WorkflowException {
        Object issueObject = transientVars.get("issue");
        // When the "issue" entry is missing or is not an Issue, the method returns without
        // checking anything, so this validator raises no error for the transition.
        if (issueObject instanceof Issue) {
            Issue issue = (Issue) issueObject;
            try {
                // Do verification
                passes(issue, args);
            } catch (InvalidInputException e) {
                // Rethrown as-is so the per-field errors built by the validation reach the caller
                // without being wrapped or logged as failures.
                throw e;
            } catch (Exception e) {
                // Unexpected failures are logged with their stack trace and turned into a
                // validation error; if the cause has no message, the text ends in "null".
                log.error("Failed to check validator", e);
                throw new InvalidInputException("Failed to check validator: " + e.getMessage());
            }
        }
    }

}
