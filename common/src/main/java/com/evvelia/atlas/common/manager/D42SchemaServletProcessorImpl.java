/*
 * Serves the schema editor. One dispatcher maps each action name to a handler, and each handler
 * reads the request parameters, validates them through the schema model classes and writes through
 * D42DataManager. A changing action returns null when it succeeds. On a validation error or a
 * caught D42Exception it records the problem in the ErrorHolder and falls back to
 * processViewAction, which renders the page again with the stored schema and the errors. The two
 * JSON actions write the schema into the holder: getSchemaAndData nests it under "schema" together
 * with the value type labels, and export writes it at the top level and returns a file name.
 * isPostActionOnly is derived from the action list and isJson, so every action in the list that
 * isJson does not name must be posted.
 */
package com.evvelia.atlas.common.manager;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.sal.api.message.I18nResolver;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.core.schema.ParameterType;
import com.evvelia.atlas.common.model.core.schema.Schema;
import com.evvelia.atlas.common.model.core.schema.SimpleParameterType;
import com.evvelia.atlas.common.model.serialization.ErrorHolder;
import com.evvelia.atlas.common.model.serialization.MapDonor;
import com.evvelia.atlas.common.model.serialization.ParameterDonor;
import com.evvelia.atlas.common.util.D42Exception;
import com.evvelia.atlas.common.util.JsonUtil;
import com.evvelia.atlas.common.util.ObjectUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class D42SchemaServletProcessorImpl implements D42SchemaServletProcessor {

    private final static Logger.Log log = Logger.getInstance(D42SchemaServletProcessorImpl.class);

    /**
     * The template path that processViewAction returns for the HTML page.
     */
    protected static final String VM_SCHEMA = "/com/evvelia/atlas/templates/action/admin/schema/schema-edit.vm";

    protected static final String ACTION_GET_SCHEMA_AND_DATA = "getSchemaAndData";
    protected static final String ACTION_EXPORT = "export";
    protected static final String ACTION_SAVE_TYPE = "saveConfigurationItemType";
    protected static final String ACTION_DELETE_TYPE = "deleteConfigurationItemTypeByKey";
    protected static final String ACTION_UPDATE_PARAMETER = "updateParameterType";
    protected static final String ACTION_REMOVE_PARAMETER = "removeParameterType";
    protected static final String ACTION_IMPORT = "importSchema";
    protected static final String ACTION_MERGE = "mergeSchema";
    protected static final String ACTION_IMPORT_DEFAULT = "importDefaultSchema";
    protected static final String ACTION_CHECK_REFERENCES = "checkReferenceParameters";

    protected static final String TOKEN_SCHEMA = "schema";
    protected static final String TOKEN_NEW = "new";
    protected static final String TOKEN_CONFIGURATION_ITEM_TYPE_KEY = "configurationItemTypeKey";
    protected static final String TOKEN_VALUE_TYPES = "valueTypes";
    protected static final String TOKEN_SIMPLE_VALUE_TYPES = "simpleValueTypes";
    protected static final String EXPORT_FILE_NAME = "schema.json";

    /**
     * getActions returns this array, and isPostActionOnly checks membership in it, so a new action
     * has to be added here as well as to the dispatcher.
     */
    protected static String[] actions = new String[] {
            ACTION_GET_SCHEMA_AND_DATA, ACTION_EXPORT, ACTION_SAVE_TYPE, ACTION_DELETE_TYPE,
            ACTION_UPDATE_PARAMETER, ACTION_REMOVE_PARAMETER, ACTION_IMPORT, ACTION_MERGE,
            ACTION_IMPORT_DEFAULT, ACTION_CHECK_REFERENCES };

    protected final D42DataManager dataManager;
    protected final I18nResolver i18n;

    public D42SchemaServletProcessorImpl(D42DataManager dataManager, I18nResolver i18n) {
        this.dataManager = dataManager;
        this.i18n = i18n;
    }

    /**
     * The stored schema as objects, and the labels of the value types the forms offer.
     */
    protected String processViewAction(Map<String, String> parameters, @Nonnull ErrorHolder outputParameters) {
        // The schema object itself goes to the template, unlike processGetSchemaAndDataAction,
        // which serializes it.
        outputParameters.addParameter(TOKEN_SCHEMA, dataManager.getSchema());
        addValueTypes(outputParameters);
        return VM_SCHEMA;
    }

    private void addValueTypes(@Nonnull ErrorHolder outputParameters) {
        // LinkedHashMap keeps the enum declaration order, so the forms list the types in that
        // order. Each key is the enum name and each value is its translated label.
        Map<String, String> valueTypes = new LinkedHashMap<String, String>();
        for (ParameterType.ParameterValueType valueType : ParameterType.ParameterValueType.values()) {
            valueTypes.put(valueType.name(), i18n.getText(valueType.getI18nKey()));
        }
        Map<String, String> simpleValueTypes = new LinkedHashMap<String, String>();
        for (SimpleParameterType.SimpleValueType valueType : SimpleParameterType.SimpleValueType.values()) {
            simpleValueTypes.put(valueType.name(), i18n.getText(valueType.getI18nKey()));
        }
        outputParameters.addParameter(TOKEN_VALUE_TYPES, valueTypes);
        outputParameters.addParameter(TOKEN_SIMPLE_VALUE_TYPES, simpleValueTypes);
    }

    protected String processGetSchemaAndDataAction(Map<String, String> parameters, @Nonnull ErrorHolder outputParameters) {
        // The schema is nested under a "schema" child, next to the value type maps added below.
        dataManager.getSchema().saveToAcceptor(outputParameters.generateChildAcceptorObject(TOKEN_SCHEMA));
        addValueTypes(outputParameters);
        return null;
    }

    /**
     * The types at the top level, as default-schema.json holds them, so an export can be imported
     * again.
     */
    protected String processExportAction(Map<String, String> parameters, @Nonnull ErrorHolder outputParameters) {
        // The schema is written straight into the holder, with no child object, so the top level
        // of the export is the types.
        dataManager.getSchema().saveToAcceptor(outputParameters);
        // The file name is returned instead of null, and the dispatcher passes it through
        // unchanged.
        return EXPORT_FILE_NAME;
    }

    /**
     * A new type ("new" set) must not reuse a stored key. Parameter types are edited on their own,
     * so the ones the type already has stay.
     */
    protected String processSaveTypeAction(Map<String, String> parameters, @Nonnull ErrorHolder outputParameters) {
        // The type is built from the whole request parameter map.
        ConfigurationItemType type = new ConfigurationItemType(new MapDonor(parameters));
        boolean newType = ObjectUtils.booleanValue(parameters.get(TOKEN_NEW), false);
        // Only a new type is given the stored schema to check against. An edit passes null.
        type.validate(i18n, outputParameters, newType ? dataManager.getSchema() : null);
        outputParameters.storeNestedErrors();
        if (!outputParameters.hasErrors()) {
            try {
                dataManager.saveConfigurationItemType(type);
                return null;
            } catch (D42Exception ex) {
                log.error("Could not save the type", ex);
                outputParameters.addErrorMessage(ex.getMessage());
            }
        }
        // Reached after validation errors or a failed save, and renders the editor again with
        // those errors.
        return processViewAction(parameters, outputParameters);
    }

    protected String processDeleteTypeAction(Map<String, String> parameters, @Nonnull ErrorHolder outputParameters) {
        // The type key is read from the CONF_ITEM_TYPE_KEY parameter, not from
        // configurationItemTypeKey as the parameter actions do. The result is null whatever the
        // data manager does with an unknown key.
        dataManager.deleteConfigurationItemTypeByKey(parameters.get(ConfigurationItemType.CONF_ITEM_TYPE_KEY));
        return null;
    }

    /**
     * A new parameter type ("new" set) must not reuse a key of its type.
     */
    protected String processUpdateParameterAction(Map<String, String> parameters, @Nonnull ErrorHolder outputParameters) {
        String typeKey = parameters.get(TOKEN_CONFIGURATION_ITEM_TYPE_KEY);
        ParameterType parameterType = ParameterType.createParameter(new MapDonor(parameters));
        boolean newParameter = ObjectUtils.booleanValue(parameters.get(TOKEN_NEW), false);
        // For a new parameter type the stored owning type is loaded, so validation can compare
        // against its keys.
        parameterType.validate(i18n, outputParameters,
                newParameter ? dataManager.getConfigurationItemTypeByKey(typeKey) : null);
        if (!outputParameters.hasErrors()) {
            try {
                dataManager.updateParameterType(typeKey, parameterType);
                return null;
            } catch (D42Exception ex) {
                log.error("Could not save the parameter type", ex);
                outputParameters.addErrorMessage(ex.getMessage());
            }
        }
        return processViewAction(parameters, outputParameters);
    }

    protected String processRemoveParameterAction(Map<String, String> parameters, @Nonnull ErrorHolder outputParameters) {
        try {
            // Both the owning type key and the parameter key come from the request.
            dataManager.removeParameterType(parameters.get(TOKEN_CONFIGURATION_ITEM_TYPE_KEY),
                    parameters.get(ParameterType.PARAM_TYPE_KEY));
            return null;
        } catch (D42Exception ex) {
            log.error("Could not remove the parameter type", ex);
            outputParameters.addErrorMessage(ex.getMessage());
        }
        return processViewAction(parameters, outputParameters);
    }

    /**
     * The "schema" parameter holds the JSON of an export. Import replaces the stored schema, merge
     * updates the types by key. Nothing is stored while any type has errors.
     */
    protected String processImportAction(Map<String, String> parameters, boolean replace,
                                         @Nonnull ErrorHolder outputParameters) {
        ParameterDonor donor = JsonUtil.jsonStringToMapDonor(parameters.get(TOKEN_SCHEMA));
        // A null donor gets a translated format error under "schema", and the view is shown with
        // nothing stored.
        if (donor == null) {
            outputParameters.addError(TOKEN_SCHEMA,
                    i18n.getText("com.evvelia.atlas.page.configuration.import.error.format"));
            return processViewAction(parameters, outputParameters);
        }
        Schema schema = new Schema(donor);
        for (ConfigurationItemType type : schema) {
            // Each type validates into a nested holder named by its key, so the errors of two
            // types stay apart.
            type.validate(i18n, outputParameters.getNestedErrorHolder(type.getKey()), null);
        }
        outputParameters.storeNestedErrors();
        // A single invalid type blocks the whole import or merge.
        if (!outputParameters.hasErrors()) {
            try {
                if (replace) {
                    dataManager.importSchema(schema);
                } else {
                    dataManager.mergeSchema(schema);
                }
                return null;
            } catch (D42Exception ex) {
                log.error("Could not import the schema", ex);
                outputParameters.addErrorMessage(ex.getMessage());
            }
        }
        return processViewAction(parameters, outputParameters);
    }

    protected String processImportDefaultAction(Map<String, String> parameters, @Nonnull ErrorHolder outputParameters) {
        try {
            dataManager.importDefaultSchema(true);
            return null;
        } catch (D42Exception ex) {
            log.error("Could not import the default schema", ex);
            outputParameters.addErrorMessage(ex.getMessage());
        }
        return processViewAction(parameters, outputParameters);
    }

    protected String processCheckReferencesAction(Map<String, String> parameters, @Nonnull ErrorHolder outputParameters) {
        try {
            dataManager.checkReferenceParameters();
            return null;
        } catch (D42Exception ex) {
            log.error("Could not check the reference parameters", ex);
            outputParameters.addErrorMessage(ex.getMessage());
        }
        return processViewAction(parameters, outputParameters);
    }

    /**
     * Returns a template path to render, null when the action succeeded, or for export the name
     * of the file. Any other action gives the schema view.
     */
    @Override
    public String processRequestServletAction(String action, Map<String, String> parameters,
                                              ErrorHolder outputParameters) {
        // An if/else chain over the action names. A null or unknown action reaches the final
        // processViewAction.
        if (ACTION_GET_SCHEMA_AND_DATA.equals(action)) {
            return processGetSchemaAndDataAction(parameters, outputParameters);
        } else if (ACTION_EXPORT.equals(action)) {
            return processExportAction(parameters, outputParameters);
        } else if (ACTION_SAVE_TYPE.equals(action)) {
            return processSaveTypeAction(parameters, outputParameters);
        } else if (ACTION_DELETE_TYPE.equals(action)) {
            return processDeleteTypeAction(parameters, outputParameters);
        } else if (ACTION_UPDATE_PARAMETER.equals(action)) {
            return processUpdateParameterAction(parameters, outputParameters);
        } else if (ACTION_REMOVE_PARAMETER.equals(action)) {
            return processRemoveParameterAction(parameters, outputParameters);
        } else if (ACTION_IMPORT.equals(action)) {
            return processImportAction(parameters, true, outputParameters);
        } else if (ACTION_MERGE.equals(action)) {
            return processImportAction(parameters, false, outputParameters);
        } else if (ACTION_IMPORT_DEFAULT.equals(action)) {
            return processImportDefaultAction(parameters, outputParameters);
        } else if (ACTION_CHECK_REFERENCES.equals(action)) {
            return processCheckReferencesAction(parameters, outputParameters);
        }
        return processViewAction(parameters, outputParameters);
    }

    @Override
    public String[] getActions() {
        return actions;
    }

    /**
     * Every action that changes the schema must be posted.
     */
    @Override
    public boolean isPostActionOnly(String actionName) {
        // For example, "export" is listed but is JSON, so it gives false.
        // "saveConfigurationItemType" gives true. An unlisted name such as "foo" gives false.
        return Arrays.asList(actions).contains(actionName) && !isJson(actionName);
    }

    @Override
    public boolean isJson(String action) {
        // Only these two actions answer with data. Every other listed action returns null or a
        // template path.
        return ACTION_GET_SCHEMA_AND_DATA.equals(action) || ACTION_EXPORT.equals(action);
    }
}
