// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.customfields.searchers.information.SearcherInformation;
import com.atlassian.jira.issue.fields.CustomField;

public interface CustomFieldSearcher {
    void init(CustomField field);

    SearcherInformation<CustomField> getSearchInformation();
}
