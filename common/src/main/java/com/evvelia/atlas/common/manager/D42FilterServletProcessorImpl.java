/*
 * Dispatches the three JSON actions of one scope's filter page and shows an HTML view for any
 * other action. Subclasses decide how the first and second level ids are read from the request,
 * which second level choices the view offers, and which view key is returned. Each action first
 * resolves both ids into the shared ErrorHolder and reads, writes or removes the filter only when
 * no error was recorded there. A D42Exception from any step is logged and turned into an error
 * message. Saving builds a Filter from the posted JSON, one entry per collectable item type, and
 * stores it with the connection's default limit.
 */
package com.evvelia.atlas.common.manager;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.sal.api.message.I18nResolver;
import com.evvelia.atlas.common.model.D42ConnectionInfo;
import com.evvelia.atlas.common.model.core.ConfigurationItemFilter;
import com.evvelia.atlas.common.model.core.Filter;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.serialization.ErrorHolder;
import com.evvelia.atlas.common.model.serialization.ParameterAcceptor;
import com.evvelia.atlas.common.model.serialization.ParameterDonor;
import com.evvelia.atlas.common.util.D42Exception;
import com.evvelia.atlas.common.util.JsonUtil;
import com.evvelia.atlas.common.util.ObjectUtils;

import java.util.Map;

/**
 * The filter admin page of one scope. The host part (Jira: project and custom field, Confluence:
 * space and named filter) resolves the two level ids; this part shows, returns, saves and resets
 * the filter. A filter travels as JSON: one object per item type key, as ConfigurationItemFilter
 * saves and loads it.
 */
public abstract class D42FilterServletProcessorImpl implements D42FilterServletProcessor {
    private static final Logger.Log log = Logger.getInstance(D42FilterServletProcessorImpl.class);

    /**
     * These names serve as action names or as request and output keys. The same key may be read
     * from the request and written back to the output.
     */
    protected static final String ACTION_GET_FIELD_FILTER = "getFieldFilter";
    protected static final String ACTION_SAVE_CONFIG = "saveConfig";
    protected static final String ACTION_RESET_CONFIG = "resetConfig";
    protected static final String TOKEN_TEMPLATE = "template";
    protected static final String TOKEN_SECOND_LEVEL_ID = "secondLevelId";
    protected static final String TOKEN_FILTER = "filter";
    protected static final String TOKEN_NAME = "name";
    protected static final String TOKEN_TYPES = "types";
    protected static final String TOKEN_TEMPLATES = "templates";

    /**
     * The same three names that isJson accepts; getActions returns this array itself.
     */
    private static final String[] ACTIONS = {ACTION_GET_FIELD_FILTER, ACTION_SAVE_CONFIG, ACTION_RESET_CONFIG};

    protected final D42DataManager d42DataManager;
    protected final I18nResolver i18n;
    protected final D42SettingsManager settingsManager;

    public D42FilterServletProcessorImpl(D42DataManager d42DataManager, I18nResolver i18n, D42SettingsManager settingsManager) {
        this.d42DataManager = d42DataManager;
        this.i18n = i18n;
        this.settingsManager = settingsManager;
    }

    /**
     * processView calls this after the first level id is resolved and before the second level id
     * is read. Implementations add the choices to errorHolder.
     */
    protected abstract void addSecondLevelOptions(long firstLevelId, ErrorHolder errorHolder) throws D42Exception;

    /**
     * Implementations report a bad or missing id by adding an error to errorHolder. Every caller
     * checks hasErrors before it uses the ids.
     */
    protected abstract long getFirstLevelFilter(Map<String, String> parameters, ErrorHolder errorHolder);

    /**
     * The JSON actions pass true and processView passes false, so each implementation decides what
     * a missing second level means in each case.
     */
    protected abstract long getSecondLevelFilter(Map<String, String> parameters, ErrorHolder errorHolder, boolean isRequired);

    /**
     * Returned for the view and for any failed request that is not a JSON action.
     */
    protected abstract String getViewKey();

    /**
     * A request with template=true works on the templates: first level 0.
     */
    protected boolean checkTemplate(Map<String, String> parameters, ErrorHolder errorHolder) {
        // An absent value gives false.
        boolean template = ObjectUtils.booleanValue(parameters.get(TOKEN_TEMPLATE), false);
        // The flag is echoed into the output so the page knows it is in template mode.
        errorHolder.addParameter(TOKEN_TEMPLATE, template);
        return template;
    }

    protected long getSecondLevelTemplateFilterId(Map<String, String> parameters) {
        // 0 is the fallback value when the parameter does not give a number.
        return ObjectUtils.longValue(parameters.get(TOKEN_SECOND_LEVEL_ID), 0);
    }

    @Override
    public String processRequestServletAction(String action, Map<String, String> parameters, ErrorHolder outputParameters) {
        try {
            // Calling equals on the constant lets a null action fall through to processView
            // without a NullPointerException.
            if (ACTION_GET_FIELD_FILTER.equals(action)) {
                processGetFieldFilter(parameters, outputParameters);
                // A null result means the reply is the JSON in outputParameters rather than a
                // rendered view.
                return null;
            } else if (ACTION_SAVE_CONFIG.equals(action)) {
                processSaveConfig(parameters, outputParameters);
                return null;
            } else if (ACTION_RESET_CONFIG.equals(action)) {
                processResetConfig(parameters, outputParameters);
                return null;
            }
            return processView(parameters, outputParameters);
        } catch (D42Exception e) {
            log.error("Filter action " + action + " failed", e);
            outputParameters.addErrorMessage(e.getMessage());
            // A failed "saveConfig" returns null, so the error is sent as JSON. A failed view
            // request, with a null or unknown action such as "foo", returns the view key so the
            // page shows the error.
            return action == null || !isJson(action) ? getViewKey() : null;
        }
    }

    /**
     * Shows the scope's filter with the item types it applies to, the second level choices and the
     * templates.
     */
    private String processView(Map<String, String> parameters, ErrorHolder outputParameters) throws D42Exception {
        long firstLevelId = getFirstLevelFilter(parameters, outputParameters);
        // The choices depend on the first level id, so they are added before the second level id
        // is resolved.
        addSecondLevelOptions(firstLevelId, outputParameters);
        long secondLevelId = getSecondLevelFilter(parameters, outputParameters, false);
        outputParameters.addParameter(TOKEN_SECOND_LEVEL_ID, secondLevelId);
        // The item types and templates are added even when errors were recorded, so the page can
        // still render its controls.
        outputParameters.addParameter(TOKEN_TYPES, d42DataManager.getCollectableSchema());
        outputParameters.addParameter(TOKEN_TEMPLATES, d42DataManager.getFilterTemplates());
        // The filter is loaded only when both ids resolved without error.
        if (!outputParameters.hasErrors()) {
            outputParameters.addParameter(TOKEN_FILTER, d42DataManager.getFilter(firstLevelId, secondLevelId));
        }
        return getViewKey();
    }

    private void processGetFieldFilter(Map<String, String> parameters, ErrorHolder outputParameters) throws D42Exception {
        long firstLevelId = getFirstLevelFilter(parameters, outputParameters);
        long secondLevelId = getSecondLevelFilter(parameters, outputParameters, true);
        if (!outputParameters.hasErrors()) {
            Filter filter = d42DataManager.getFilter(firstLevelId, secondLevelId);
            outputParameters.addParameter(TOKEN_NAME, filter.getName());
            ParameterAcceptor filterAcceptor = outputParameters.generateChildAcceptorObject(TOKEN_FILTER);
            // Each item filter is written under its type key, which is the same shape that
            // processSaveConfig reads back.
            for (ConfigurationItemFilter configurationItemFilter : filter) {
                configurationItemFilter.saveToAcceptor(filterAcceptor.generateChildAcceptorObject(configurationItemFilter.getType().getKey()));
            }
            outputParameters.setSuccess();
        }
    }

    /**
     * Replaces the scope's filter by the posted one; an item type missing from it gets its
     * default filter. The matches are computed at once.
     */
    private void processSaveConfig(Map<String, String> parameters, ErrorHolder outputParameters) throws D42Exception {
        long firstLevelId = getFirstLevelFilter(parameters, outputParameters);
        long secondLevelId = getSecondLevelFilter(parameters, outputParameters, true);
        ParameterDonor filterDonor = JsonUtil.jsonStringToMapDonor(parameters.get(TOKEN_FILTER));
        // A null donor becomes a field error. The check below then returns before filterDonor is
        // dereferenced.
        if (filterDonor == null) {
            outputParameters.addError(TOKEN_FILTER, "No filter given");
        }
        // This one check covers the id errors and the missing filter, so nothing is stored if any
        // of them failed.
        if (outputParameters.hasErrors()) {
            return;
        }
        // The name is taken from the request as is and may be null.
        Filter filter = new Filter(d42DataManager, firstLevelId, secondLevelId, parameters.get(TOKEN_NAME));
        // Only the collectable types are looked up, so any key in the posted JSON that matches
        // none of them is ignored.
        for (ConfigurationItemType type : d42DataManager.getCollectableSchema()) {
            ParameterDonor typeDonor = filterDonor.extractNestedObject(type.getKey());
            if (typeDonor != null) {
                ConfigurationItemFilter configurationItemFilter = new ConfigurationItemFilter(type);
                configurationItemFilter.loadFromDonor(typeDonor);
                filter.setConfigurationItemFilter(configurationItemFilter);
            }
        }
        // Runs after the posted entries are set, so defaults fill only the types the request left
        // out.
        filter.fillDefaults();
        D42ConnectionInfo connectionInfo = settingsManager.getConnectionInfo();
        // When no connection info is stored, D42ConnectionInfo.DEFAULT_LIMIT is used.
        d42DataManager.setFilter(filter, connectionInfo != null ? connectionInfo.getDefaultLimit() : D42ConnectionInfo.DEFAULT_LIMIT);
        outputParameters.setSuccess();
    }

    private void processResetConfig(Map<String, String> parameters, ErrorHolder outputParameters) {
        long firstLevelId = getFirstLevelFilter(parameters, outputParameters);
        // The second level is required here as well, so a reset never runs with an unresolved
        // second level id.
        long secondLevelId = getSecondLevelFilter(parameters, outputParameters, true);
        if (!outputParameters.hasErrors()) {
            d42DataManager.removeFilter(firstLevelId, secondLevelId);
            outputParameters.setSuccess();
        }
    }

    @Override
    public String[] getActions() {
        return ACTIONS;
    }

    @Override
    public boolean isPostActionOnly(String actionName) {
        // getFieldFilter only reads, so it is the one action of the three that is not limited to
        // POST.
        return ACTION_SAVE_CONFIG.equals(actionName) || ACTION_RESET_CONFIG.equals(actionName);
    }

    @Override
    public boolean isJson(String action) {
        // Returns true for every name in ACTIONS and false for null or any other name.
        return ACTION_GET_FIELD_FILTER.equals(action) || ACTION_SAVE_CONFIG.equals(action) || ACTION_RESET_CONFIG.equals(action);
    }
}
