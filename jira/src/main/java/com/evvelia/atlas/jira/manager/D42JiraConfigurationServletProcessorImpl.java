/*
 * Extends the shared configuration servlet processor's delete action for Jira. After the base
 * deletion runs, a delete of type "all" also removes each custom field whose type is the D42
 * connector field type. The field list comes from D42JiraSettingsManager and removal goes through
 * Jira's CustomFieldManager, while the other constructor arguments go straight to the base class.
 */
package com.evvelia.atlas.jira.manager;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.evvelia.atlas.common.manager.D42ConfigurationServletProcessorImpl;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42DataUpdaterMonitor;
import com.evvelia.atlas.common.manager.D42JobStatisticsManager;
import com.evvelia.atlas.common.manager.D42SettingsManager;
import com.evvelia.atlas.common.manager.D42SupportManager;
import com.evvelia.atlas.common.model.serialization.ErrorHolder;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class D42JiraConfigurationServletProcessorImpl extends D42ConfigurationServletProcessorImpl {

    private final static Logger.Log log = Logger.getInstance(D42JiraConfigurationServletProcessorImpl.class);
    /**
     * These are the request parameter name that holds the delete type, and the value of that
     * parameter that triggers custom field removal.
     */
    protected final static String TOKEN_DELETE_ALL = "all";
    protected final static String TOKEN_DELETE_TYPE = "deleteType";

    private final D42JiraSettingsManager jiraSettingsManager;
    private final CustomFieldManager customFieldManager;

    public D42JiraConfigurationServletProcessorImpl(D42DataManager dataManager, D42DataUpdaterMonitor dataUpdaterMonitor,
                                                    D42SettingsManager settingsManager, I18nResolver i18n,
                                                    D42JiraSettingsManager jiraSettingsManager,
                                                    CustomFieldManager customFieldManager,
                                                    TransactionTemplate transactionTemplate,
                                                    D42JobStatisticsManager jobStatisticsManager,
                                                    PluginSettingsFactory pluginSettingsFactory,
                                                    D42SupportManager d42SupportManager) {
        super(dataManager, dataUpdaterMonitor, settingsManager, i18n, transactionTemplate, jobStatisticsManager,
                pluginSettingsFactory, d42SupportManager);
        this.jiraSettingsManager = jiraSettingsManager;
        this.customFieldManager = customFieldManager;
    }

    @Override
    protected String processDeleteAction(Map<String, String> parameters, @Nonnull ErrorHolder outputParameters) {
        // The base deletion runs first, and the errors it records in outputParameters decide
        // whether the fields are removed. A base delete that reports errors therefore leaves the
        // custom fields in place.
        String result = super.processDeleteAction(parameters, outputParameters);
        // Comparing from the constant side means a missing deleteType parameter (null) simply
        // skips removal. For example, deleteType=all with no errors removes every D42 field, and
        // any other deleteType removes none.
        if (!outputParameters.hasErrors() && TOKEN_DELETE_ALL.equals(parameters.get(TOKEN_DELETE_TYPE))) {
            List<CustomField> d42Fields = jiraSettingsManager.getD42CustomFields();
            for (CustomField d42Field : d42Fields) {
                try {
                    customFieldManager.removeCustomField(d42Field);
                } catch (RemoveException ex) {
                    // A field that cannot be removed is only logged. The loop goes on with the
                    // remaining fields, and no error is added to outputParameters.
                    log.error("Cannot remove custom field", ex);
                }
            }
        }
        // The base result is returned unchanged, whether or not field removal succeeded.
        return result;
    }
}
