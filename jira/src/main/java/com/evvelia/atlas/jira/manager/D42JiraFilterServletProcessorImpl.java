/*
 * Jira variant of the shared filter servlet processor, where the first level is a Jira project and
 * the second level is a D42 connector custom field. getFirstLevelFilter resolves the project from
 * the projectKey parameter and checks it against any firstLevelId that was sent.
 * getSecondLevelFilter takes the field id from secondLevelId or defaults to the first D42 field,
 * and addSecondLevelOptions offers the full field list. Problems are written to the ErrorHolder
 * and reported by returning 0 rather than by throwing.
 */
package com.evvelia.atlas.jira.manager;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42FilterServletProcessorImpl;
import com.evvelia.atlas.common.manager.D42SettingsManager;
import com.evvelia.atlas.common.model.serialization.ErrorHolder;
import com.evvelia.atlas.common.util.ObjectUtils;

import java.util.List;
import java.util.Map;

public class D42JiraFilterServletProcessorImpl extends D42FilterServletProcessorImpl {

    protected static final String VM_VIEW = "/com/evvelia/atlas/jira/templates/action/admin/filter/filter-view.vm";
    protected static final String TOKEN_PROJECT_KEY = "projectKey";
    protected static final String TOKEN_CUSTOM_FIELDS = "customFields";

    protected final D42JiraSettingsManager d42JiraSettingsManager;
    protected final ProjectManager projectManager;

    public D42JiraFilterServletProcessorImpl(D42SettingsManager d42SettingsManager, I18nResolver i18n,
                                             D42JiraSettingsManager d42JiraSettingsManager, D42DataManager d42DataManager,
                                             ProjectManager projectManager,
                                             D42SettingsManager settingsManager) {
        super(d42DataManager, i18n, settingsManager);
        this.d42JiraSettingsManager = d42JiraSettingsManager;
        this.projectManager = projectManager;
    }

    @Override
    protected void addSecondLevelOptions(long firstLevelId, ErrorHolder errorHolder) {
        // firstLevelId is not used, so every project is offered the same list of D42 fields.
        errorHolder.addParameter(TOKEN_CUSTOM_FIELDS, d42JiraSettingsManager.getD42CustomFields());
    }

    @Override
    protected long getFirstLevelFilter(Map<String, String> parameters, ErrorHolder errorHolder) {
        // When checkTemplate returns true, the method stops at 0 without looking up a project or
        // adding parameters.
        if (checkTemplate(parameters, errorHolder)) {
            return 0L;
        }

        String projectKey = parameters.get(TOKEN_PROJECT_KEY);
        Project project = null;
        if (projectKey != null) {
            project = projectManager.getProjectObjByKey(projectKey);
        }
        // A missing key and a key that matches no project both get the same error message and
        // return 0.
        if (projectKey == null || project == null) {
            errorHolder.addErrorMessage(i18n.getText("com.evvelia.atlas.jira.project.section.error.empty.project"));
            return 0;
        } else {
            // The key is echoed from the Project that was found, so the view receives the key as
            // Jira stores it.
            errorHolder.addParameter(TOKEN_PROJECT_KEY, project.getKey());

            // A firstLevelId sent along with the key must name the same project. For example, a
            // key for project 10000 with firstLevelId 10001 adds the empty-project error and
            // returns 0, while firstLevelId 10000 passes.
            if (parameters.containsKey("firstLevelId")) {
                long firstLevelId = ObjectUtils.longValue(parameters.get("firstLevelId"), 0);
                if (firstLevelId != project.getId()) {
                    errorHolder.addErrorMessage(i18n.getText("com.evvelia.atlas.jira.project.section.error.empty.project"));
                    return 0L;
                }
            }
            errorHolder.addParameter("firstLevelId", project.getId());
            return project.getId();
        }
    }

    @Override
    protected long getSecondLevelFilter(Map<String, String> parameters, ErrorHolder errorHolder, boolean isRequired) {
        // With no secondLevelId, a required field only records a field error, and the method still
        // goes on to return a default id.
        if (parameters.get("secondLevelId") == null) {
            if (isRequired) {
                errorHolder.addError("secondLevelId", i18n.getText("com.evvelia.atlas.jira.project.section.error.empty.customfield"));
            }
            List<CustomField> customFields = d42JiraSettingsManager.getD42CustomFields();
            if (customFields.size() == 0) {
                errorHolder.addErrorMessage(i18n.getText("com.evvelia.atlas.jira.project.section.error.no.customfields"));
                return 0;
            }
            // Defaults to the first D42 field, in the order getD42CustomFields returns them.
            return customFields.get(0).getIdAsLong();
        } else {
            long secondLevelId = ObjectUtils.longValue(parameters.get("secondLevelId"), 0);
            // A value that converts to 0 records a field error, but 0 is still returned to the
            // caller.
            if (secondLevelId == 0) {
                errorHolder.addError("secondLevelId", i18n.getText("com.evvelia.atlas.jira.project.section.error.empty.customfield"));
            }
            return secondLevelId;
        }
    }

    @Override
    protected String getViewKey() {
        return VM_VIEW;
    }
}
