/*
 * Finds the custom fields that belong to this plugin by scanning all custom fields from
 * CustomFieldManager and keeping those whose type is a D42JiraConnectorField.
 */
package com.evvelia.atlas.jira.manager;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.evvelia.atlas.jira.field.D42JiraConnectorField;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class D42JiraSettingsManagerImpl implements D42JiraSettingsManager {

    private final CustomFieldManager customFieldManager;

    public D42JiraSettingsManagerImpl(CustomFieldManager customFieldManager) {
        this.customFieldManager = customFieldManager;
    }

    @Nonnull
    @Override
    public List<CustomField> getD42CustomFields() {
        List<CustomField> allCustomFields = customFieldManager.getCustomFieldObjects();
        List<CustomField> device42CustomFields = new ArrayList<CustomField>();
        for (CustomField customField : allCustomFields) {
            // Matching is by field type rather than by name, so every field created from the
            // connector type is kept, in the order CustomFieldManager gives them. The result is a
            // new list and is empty when there are none.
            if (customField.getCustomFieldType() instanceof D42JiraConnectorField) {
                device42CustomFields.add(customField);
            }
        }
        return device42CustomFields;
    }
}
