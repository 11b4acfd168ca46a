/*
 * Builds the configuration data for the IP post function. getDescriptorParams keeps only the
 * source, destination and error field ids from the submitted form. AutoFunction later reads those
 * ids back as its arguments under the same public keys. getVelocityParams supplies two field lists
 * for the template. For a FunctionDescriptor it also supplies the stored ids together with
 * readable field names.
 */
package com.evvelia.atlas.jira.workflow;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.evvelia.atlas.common.util.ObjectUtils;
import com.evvelia.atlas.jira.manager.D42JiraSettingsManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AutoFunctionFactory implements WorkflowPluginFunctionFactory {

    private static Logger.Log log = Logger.getInstance(AutoFunctionFactory.class);

    private static final String TOKEN_CUSTOM_FIELDS = "customFields";
    private static final String TOKEN_D42_CUSTOM_FIELDS = "d42CustomFields";
    /**
     * Public because AutoFunction reads its arguments under these keys. Renaming them would stop
     * functions already saved with the old keys from finding their fields.
     */
    public static final String TOKEN_SOURCE_CUSTOM_FIELD = "sourceCustomField";
    public static final String TOKEN_DESTINATION_CUSTOM_FIELD = "destinationCustomField";
    public static final String TOKEN_ERROR_CUSTOM_FIELD = "errorCustomField";
    private static final String TOKEN_SOURCE_CUSTOM_FIELD_NAME = "sourceCustomFieldName";
    private static final String TOKEN_DESTINATION_CUSTOM_FIELD_NAME = "destinationCustomFieldName";
    private static final String TOKEN_ERROR_CUSTOM_FIELD_NAME = "errorCustomFieldName";

    private final D42JiraSettingsManager jiraSettingsManager;
    private final CustomFieldManager customFieldManager;

    public AutoFunctionFactory(D42JiraSettingsManager jiraSettingsManager, CustomFieldManager customFieldManager) {
        this.jiraSettingsManager = jiraSettingsManager;
        this.customFieldManager = customFieldManager;
    }

    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> params) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(TOKEN_SOURCE_CUSTOM_FIELD, ObjectUtils.flattenObjectStringArray(params.get(TOKEN_SOURCE_CUSTOM_FIELD)));
        result.put(TOKEN_DESTINATION_CUSTOM_FIELD, ObjectUtils.flattenObjectStringArray(params.get(TOKEN_DESTINATION_CUSTOM_FIELD)));
        result.put(TOKEN_ERROR_CUSTOM_FIELD, ObjectUtils.flattenObjectStringArray(params.get(TOKEN_ERROR_CUSTOM_FIELD)));
        return result;
    }

    /**
     * Returns null for a blank id, the field's name when the field exists, and the raw id
     * otherwise, so a field that is not found, such as customfield_10100, is shown by its id.
     */
    private String getCustomFieldName(String customFieldId) {
        if (StringUtils.isBlank(customFieldId)) {
            return null;
        }
        CustomField customField = customFieldManager.getCustomFieldObject(customFieldId);
        if (customField != null) {
            return customField.getName();
        }
        return customFieldId;
    }

    @Override
    public Map<String, ?> getVelocityParams(String params, AbstractDescriptor descriptor) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Two lists go into the context: the detected D42 custom fields and every custom field
        // known to Jira.
        result.put(TOKEN_D42_CUSTOM_FIELDS, jiraSettingsManager.getD42CustomFields());
        result.put(TOKEN_CUSTOM_FIELDS, customFieldManager.getCustomFieldObjects());
        // Stored ids and names are added only for a FunctionDescriptor; any other descriptor gets
        // just the two lists.
        if (descriptor instanceof FunctionDescriptor) {
            FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
            Map<?, ?> functionArguments = functionDescriptor.getArgs();
            String sourceCustomFieldId = ObjectUtils.stringValue(functionArguments.get(TOKEN_SOURCE_CUSTOM_FIELD));
            String destinationCustomFieldId = ObjectUtils.stringValue(functionArguments.get(TOKEN_DESTINATION_CUSTOM_FIELD));
            String errorCustomFieldId = ObjectUtils.stringValue(functionArguments.get(TOKEN_ERROR_CUSTOM_FIELD));
            result.put(TOKEN_SOURCE_CUSTOM_FIELD, sourceCustomFieldId);
            result.put(TOKEN_DESTINATION_CUSTOM_FIELD, destinationCustomFieldId);
            result.put(TOKEN_ERROR_CUSTOM_FIELD, errorCustomFieldId);

            result.put(TOKEN_SOURCE_CUSTOM_FIELD_NAME, getCustomFieldName(sourceCustomFieldId));
            result.put(TOKEN_DESTINATION_CUSTOM_FIELD_NAME, getCustomFieldName(destinationCustomFieldId));
            result.put(TOKEN_ERROR_CUSTOM_FIELD_NAME, getCustomFieldName(errorCustomFieldId));
        }
        return result;
    }

}
