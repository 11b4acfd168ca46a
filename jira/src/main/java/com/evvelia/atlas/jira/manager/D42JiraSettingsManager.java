package com.evvelia.atlas.jira.manager;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.List;

/**
 * Looks up the custom fields whose type belongs to the Device42 connector.
 */
public interface D42JiraSettingsManager {

    /**
     * Returns list of Device42 custom fields
     * @return list of Device42 custom fields
     */
    public List<CustomField> getD42CustomFields();

}
