// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;

public interface Issue {
    Long getId();

    String getKey();

    String getSummary();

    Long getProjectId();

    ApplicationUser getReporter();

    ApplicationUser getAssignee();

    Status getStatus();

    Timestamp getCreated();

    Object getCustomFieldValue(CustomField customField);
}
