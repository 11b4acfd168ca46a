// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

public interface MutableIssue extends Issue {
    void setCustomFieldValue(CustomField customField, Object value);
}
