// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.jira.issue;

import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.List;

public interface CustomFieldManager {
    List<CustomField> getCustomFieldObjects();

    CustomField getCustomFieldObject(String id);

    void removeCustomField(CustomField customField) throws RemoveException;
}
