// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;

public interface CustomField {
    String getId();

    Long getIdAsLong();

    String getName();

    Object getValue(Issue issue);

    CustomFieldType getCustomFieldType();
}
