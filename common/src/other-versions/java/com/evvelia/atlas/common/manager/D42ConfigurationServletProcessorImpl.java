/*
 * Routes admin connection-page requests by action name to handlers that validate form input,
 * change stored connection, cron and version settings, and start or stop sync runs.
 * processRequestServletAction picks the handler, and the handler fills the shared ErrorHolder with
 * values to echo and errors or messages to show. Actions that change state check a boolean
 * confirmation token that defaults to false, and the edit action also checks connectivity before
 * saving. State lives in the injected settings manager, data manager, updater monitor, statistics
 * manager and global plugin settings; the handlers hold none of their own.
 */
package com.evvelia.atlas.common.manager;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.evvelia.atlas.common.job.JobStatistics;
import com.evvelia.atlas.common.model.D42ConnectionInfo;
import com.evvelia.atlas.common.model.core.schema.Schema;
import com.evvelia.atlas.common.model.serialization.ErrorHolder;
import com.evvelia.atlas.common.model.serialization.MapDonor;
import com.evvelia.atlas.common.remote.Device42ClientException;
import com.evvelia.atlas.common.remote.Device42RestClient;
import com.evvelia.atlas.common.util.D42Exception;
import com.evvelia.atlas.common.util.ObjectUtils;

import java.net.URISyntaxException;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.RegexValidator;
import org.apache.commons.validator.routines.UrlValidator;

/**
 * Handles the admin connection page actions. Each handler returns the template to render, or null
 * when the action succeeded and nothing is rendered here.
 */
public class D42ConfigurationServletProcessorImpl implements D42ConfigurationServletProcessor {

    /**
     * Used only to log failures from connecting, importing the schema, running or aborting an
     * update, and rescheduling.
     */
    private static final Logger.Log log = Logger.getInstance(D42ConfigurationServletProcessorImpl.class);

    /**
     * Each template path below is this folder plus a file name.
     */
    protected static final String VM_BASE = "/com/evvelia/atlas/templates/action/admin/connection/";

    protected static final String VM_VIEW = VM_BASE + "connection-view.vm";

    protected static final String VM_EDIT = VM_BASE + "connection-edit.vm";

    protected static final String VM_DELETE = VM_BASE + "delete-confirmation.vm";

    /**
     * Shared by the getUpdate, update and abort handlers, so aborting renders the same page as
     * updating.
     */
    protected static final String VM_UPDATE = VM_BASE + "performupdate-view.vm";

    protected static final String VM_CRON = VM_BASE + "setup-cron-edit.vm";

    protected static final String VM_MIGRATE = VM_BASE + "migrate-view.vm";

    /**
     * Action names are compared exactly, with case, against the action string in
     * processRequestServletAction.
     */
    protected static final String ACTION_GET_EDIT = "getEdit";

    protected static final String ACTION_GET_CRON = "getCron";

    protected static final String ACTION_GET_DELETE = "getDelete";

    protected static final String ACTION_GET_UPDATE = "getUpdate";

    protected static final String ACTION_GET_MIGRATE = "getMigrate";

    protected static final String ACTION_EDIT = "edit";

    protected static final String ACTION_CRON = "cron";

    protected static final String ACTION_DELETE = "delete";

    protected static final String ACTION_UPDATE = "update";

    protected static final String ACTION_ABORT = "abort";

    protected static final String ACTION_MIGRATE = "migrate";

    /**
     * Request parameter names read by ObjectUtils.booleanValue with a default of false, so an
     * absent token counts as not confirmed.
     */
    protected static final String TOKEN_CONFIRM_DELETE = "agreeDelete";

    protected static final String TOKEN_DELETE_SCHEMA = "deleteSchema";

    protected static final String TOKEN_CONFIRM_UPDATE = "agreeUpdate";

    protected static final String TOKEN_FORCE_SCAN = "forceScan";

    protected static final String TOKEN_FULL_RESCAN = "fullRescan";

    protected static final String TOKEN_CONFIRM_ABORT = "agreeAbort";

    protected static final String TOKEN_CONFIRM_MIGRATE = "agreeMigrate";

    /**
     * Output keys, not request parameters: the collectable schema goes under this key and the
     * manual-pending flag under the next.
     */
    protected static final String TOKEN_COLLECTED_TYPES = "collectedTypes";

    protected static final String TOKEN_MANUAL_PENDING = "manualPending";

    /**
     * Holds all 11 named actions; the view action is not listed because it is the fallback for any
     * other name. getActions returns this same array.
     */
    protected static String[] actions = {ACTION_GET_EDIT, ACTION_GET_CRON, ACTION_GET_DELETE, ACTION_GET_UPDATE, ACTION_EDIT, ACTION_CRON, ACTION_DELETE, ACTION_UPDATE, ACTION_ABORT, ACTION_GET_MIGRATE, ACTION_MIGRATE};

    protected final D42DataManager dataManager;

    protected final D42DataUpdaterMonitor dataUpdaterMonitor;

    protected final D42SettingsManager settingsManager;

    protected final I18nResolver i18n;

    protected final TransactionTemplate transactionTemplate;

    protected final D42JobStatisticsManager jobStatisticsManager;

    /**
     * Gives the global plugin settings where the migrate actions read and reset the model and
     * build version values.
     */
    protected final PluginSettingsFactory pluginSettingsFactory;

    protected final D42SupportManager d42SupportManager;

    /**
     * Only stores the collaborators; nothing is called until a request is handled.
     */
    public D42ConfigurationServletProcessorImpl(final D42DataManager dataManager, final D42DataUpdaterMonitor dataUpdaterMonitor, final D42SettingsManager settingsManager, final I18nResolver i18n, final TransactionTemplate transactionTemplate, final D42JobStatisticsManager jobStatisticsManager, final PluginSettingsFactory pluginSettingsFactory, final D42SupportManager d42SupportManager) {
        this.dataManager = dataManager;
        this.dataUpdaterMonitor = dataUpdaterMonitor;
        this.settingsManager = settingsManager;
        this.i18n = i18n;
        this.transactionTemplate = transactionTemplate;
        this.jobStatisticsManager = jobStatisticsManager;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.d42SupportManager = d42SupportManager;
    }

    /**
     * Connection info is null until a connection is configured, but job statistics are always
     * added.
     */
    protected String processViewAction(final Map<String, String> parameters, @Nonnull final ErrorHolder outputParameters) {
        final D42ConnectionInfo connectionInfo = settingsManager.getConnectionInfo();
        if (connectionInfo != null) {
            // The connection fields are written into the output holder, with the updater monitor
            // passed along.
            connectionInfo.setAcceptorParameters(outputParameters, dataUpdaterMonitor);
        }
        addJobStatistics(outputParameters);
        return VM_VIEW;
    }

    protected String processGetEditAction(final Map<String, String> parameters, @Nonnull final ErrorHolder outputParameters) {
        // Prefills the edit form with the stored settings and lists the collectable types next to
        // it.
        outputParameters.addParameters(settingsManager.getConnectionInfo());
        outputParameters.addParameter(TOKEN_COLLECTED_TYPES, dataManager.getCollectableSchema());
        return VM_EDIT;
    }

    protected String processEditAction(final Map<String, String> parameters, @Nonnull final ErrorHolder outputParameters) {
        // The stored info is read first so that a blank password field can keep the saved
        // password.
        final D42ConnectionInfo oldConnectionInfo = settingsManager.getConnectionInfo();
        final Schema collectableSchema = dataManager.getCollectableSchema();
        // The submitted fields are parsed once here. Each later check adds its own error without
        // returning early, so every invalid field is reported in one pass.
        final D42ConnectionInfo connectionInfo = new D42ConnectionInfo(new MapDonor(parameters));
        outputParameters.addParameter(TOKEN_COLLECTED_TYPES, collectableSchema);
        if (StringUtils.isBlank(connectionInfo.getBaseUrl())) {
            outputParameters.addError("baseUrl", i18n.getText("com.evvelia.atlas.page.settings.baseurl.error.blank"));
        }
        if (StringUtils.isBlank(connectionInfo.getUsername())) {
            outputParameters.addError("username", i18n.getText("com.evvelia.atlas.page.settings.username.error.blank"));
        }
        // A blank password means "keep the current one". It is an error only when no password is
        // stored yet.
        if (StringUtils.isBlank(connectionInfo.getPassword())) {
            if (oldConnectionInfo == null || StringUtils.isBlank(oldConnectionInfo.getPassword())) {
                outputParameters.addError("password", i18n.getText("com.evvelia.atlas.page.settings.password.error.blank"));
            } else {
                connectionInfo.setPassword(oldConnectionInfo.getPassword());
            }
        }
        final String[] schemes = {"http", "https"};
        // Only http and https pass. The authority regex matches dotted host names whose labels are
        // 1 to 63 letters, digits or inner hyphens and whose last label is letters only, e.g.
        // "cmdb.corp.local".
        final UrlValidator urlValidator = new UrlValidator(schemes, new RegexValidator("^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{1,63}$"), 0L);
        // A blank URL also fails this check, so the baseUrl field gets addError called twice, once
        // for blank and once for invalid.
        if (!urlValidator.isValid(connectionInfo.getBaseUrl())) {
            outputParameters.addError("baseUrl", i18n.getText("com.evvelia.atlas.page.settings.baseurl.error.invalid"));
        }
        // Limit and select limit must be at least 1; zero and negative values are rejected.
        if (connectionInfo.getLimit() <= 0) {
            outputParameters.addError("limit", i18n.getText("com.evvelia.atlas.page.settings.limit.error.invalid"));
        }
        if (connectionInfo.getSelectLimit() <= 0) {
            outputParameters.addError("selectLimit", i18n.getText("com.evvelia.atlas.page.settings.selectlimit.error.invalid"));
        }
        // Connectivity is checked with the submitted values before saving, so settings that cannot
        // connect are never stored.
        if (!outputParameters.hasErrors()) {
            try {
                // The client is built with the default limit, not the submitted limit. If building
                // or checking fails, one of the exceptions caught below is thrown and
                // setConnectionInfo is skipped.
                new Device42RestClient(connectionInfo.getBaseUrl(), connectionInfo.getUsername(), connectionInfo.getPassword(), connectionInfo.getDefaultLimit()).checkConnectivity();
                settingsManager.setConnectionInfo(connectionInfo);
                // Runs after saving, so if the default schema import fails, the new connection is
                // kept but the edit page shows the error.
                if (dataManager.getCollectableSchema().isEmpty()) {
                    dataManager.importDefaultSchema(false);
                }
                // Null tells the caller the save succeeded and no template is rendered here.
                return null;
            } catch (final Device42ClientException ex) {
                // Each catch logs the cause and shows its message, then control falls through to
                // re-render the edit form.
                log.error("Could not connect to service", ex);
                outputParameters.addErrorMessage(ex.getMessage());
            } catch (final URISyntaxException ex) {
                log.error("Could not connect to service", ex);
                outputParameters.addErrorMessage(ex.getMessage());
            } catch (final D42Exception ex) {
                log.error("Could not import default scheme", ex);
                outputParameters.addErrorMessage(ex.getMessage());
            }
        }
        // Re-renders the form with what was submitted, so input is not lost.
        outputParameters.addParameters(new MapDonor(parameters));
        // The parsed info is added after the raw map. When the password field was blank, it holds
        // the stored password copied in above.
        outputParameters.addParameters(connectionInfo);
        return VM_EDIT;
    }

    protected String processGetDeleteAction(final Map<String, String> parameters, @Nonnull final ErrorHolder outputParameters) {
        // The request values are echoed so the confirmation form keeps what it was opened with.
        outputParameters.addParameters(new MapDonor(parameters));
        return VM_DELETE;
    }

    protected String processDeleteAction(final Map<String, String> parameters, @Nonnull final ErrorHolder outputParameters) {
        // A missing confirmation flag counts as false, so nothing is deleted without explicit
        // agreement.
        final boolean confirmDelete = ObjectUtils.booleanValue(parameters.get(TOKEN_CONFIRM_DELETE), false);
        if (confirmDelete) {
            // Defaults to false, so item types and parameter types are kept unless the form asks
            // to delete them.
            final boolean deleteSchema = ObjectUtils.booleanValue(parameters.get(TOKEN_DELETE_SCHEMA), false);
            // Statistics are cleared for the full schema, not just the collectable part. The form
            // decides whether deleteAoData also removes the schema.
            settingsManager.deleteConnectionInfo();
            // The statistics object is built from the schema before deleteAoData runs, so the
            // types still exist even when deleteSchema is true.
            jobStatisticsManager.clearJobStatistics(new JobStatistics(dataManager.getSchema()));
            dataManager.deleteAoData(deleteSchema);
            return null;
        } else {
            outputParameters.addErrorMessage(i18n.getText("com.evvelia.atlas.page.settings.delete.agree.error"));
            return VM_DELETE;
        }
    }

    /**
     * Statistics are reported for the collectable schema, together with the manual-pending flag.
     */
    private void addJobStatistics(@Nonnull final ErrorHolder outputParameters) {
        final Schema schema = dataManager.getCollectableSchema();
        final JobStatistics jobStatistics = jobStatisticsManager.getCurrentJobStatistics(schema);
        jobStatistics.saveToAcceptor(outputParameters);
        outputParameters.addParameter(TOKEN_COLLECTED_TYPES, schema);
        // Lets the page show whether a manual run is pending.
        outputParameters.addParameter(TOKEN_MANUAL_PENDING, jobStatisticsManager.isPendingManually());
    }

    protected String processGetUpdateAction(final Map<String, String> parameters, @Nonnull final ErrorHolder outputParameters) {
        // Echoes the request, then adds current statistics so the update page opens with the
        // latest counts.
        outputParameters.addParameters(new MapDonor(parameters));
        addJobStatistics(outputParameters);
        return VM_UPDATE;
    }

    protected String processUpdateAction(final Map<String, String> parameters, @Nonnull final ErrorHolder outputParameters) {
        outputParameters.addParameters(new MapDonor(parameters));
        final boolean confirmUpdate = ObjectUtils.booleanValue(parameters.get(TOKEN_CONFIRM_UPDATE), false);
        // Both scan flags default to false and are passed unchanged to runOnce.
        final boolean forceScan = ObjectUtils.booleanValue(parameters.get(TOKEN_FORCE_SCAN), false);
        final boolean fullRescan = ObjectUtils.booleanValue(parameters.get(TOKEN_FULL_RESCAN), false);
        try {
            if (confirmUpdate) {
                // Manual updates are checked before the run is started. The result of runOnce is
                // not used.
                dataManager.checkManualUpdates();
                dataUpdaterMonitor.runOnce(forceScan, fullRescan);
                // Statistics are added even on success, so the holder carries the state of the run
                // just started.
                addJobStatistics(outputParameters);
                return null;
            } else {
                outputParameters.addErrorMessage(i18n.getText("com.evvelia.atlas.page.settings.confirm.update.error"));
            }
        } catch (final Exception ex) {
            log.error("Could not update data", ex);
            outputParameters.addErrorMessage(ex.getMessage());
        }
        // Reached both when confirmation is missing and after a caught failure.
        return VM_UPDATE;
    }

    protected String processAbortAction(final Map<String, String> parameters, @Nonnull final ErrorHolder outputParameters) {
        outputParameters.addParameters(new MapDonor(parameters));
        final boolean confirmAbort = ObjectUtils.booleanValue(parameters.get(TOKEN_CONFIRM_ABORT), false);
        try {
            if (confirmAbort) {
                // On success the holder gets fresh statistics and null is returned, as with
                // update.
                dataUpdaterMonitor.abortCurrentJob();
                addJobStatistics(outputParameters);
                return null;
            } else {
                outputParameters.addErrorMessage(i18n.getText("com.evvelia.atlas.page.settings.confirm.abort.error"));
            }
        } catch (final Exception ex) {
            log.error("Could not abort execution", ex);
            outputParameters.addErrorMessage(ex.getMessage());

        }
        return VM_UPDATE;
    }

    protected String processGetCronAction(final Map<String, String> parameters, @Nonnull final ErrorHolder outputParameters) {
        // Prefills the cron form from the stored settings; unlike the edit form, no schema is
        // added.
        outputParameters.addParameters(settingsManager.getConnectionInfo());
        return VM_CRON;
    }

    protected String processCronAction(final Map<String, String> parameters, @Nonnull final ErrorHolder outputParameters) {
        // The whole form is parsed into a connection info, but only its cron value is used below.
        final D42ConnectionInfo connectionInfo = new D42ConnectionInfo(new MapDonor(parameters));
        // A blank cron is stored without validation; only non-blank expressions are checked.
        if (StringUtils.isBlank(connectionInfo.getCron()) || dataUpdaterMonitor.validateCronExpression(connectionInfo.getCron())) {
            settingsManager.setCron(connectionInfo.getCron());
            try {
                // The cron is saved before rescheduling, so it stays stored even if rescheduling
                // fails.
                dataUpdaterMonitor.reSchedule();
                return null;
            } catch (final D42Exception ex) {
                log.error("Could not reschedule", ex);
                outputParameters.addErrorMessage(ex.getMessage());
            }
        } else {
            // Nothing is stored and nothing is rescheduled when a non-blank expression fails
            // validation.
            outputParameters.addError("cron", i18n.getText("com.evvelia.atlas.page.settings.setupcron.cron.error.format"));
        }
        // Echoes the submitted cron so the form shows what was entered next to the error or
        // message.
        outputParameters.addParameters(new MapDonor(parameters));
        return VM_CRON;
    }

    /**
     * Shows the stored model and build versions; either is null when it was never stored.
     */
    protected String processGetMigrateAction(final Map<String, String> parameters, @Nonnull final ErrorHolder outputParameters) {
        final PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        // The values are written into the request parameter map itself, so that map must be
        // mutable. The cast to String throws ClassCastException if a stored value has another
        // type.
        parameters.put("modelVersion", (String) pluginSettings.get("AO_AC8402_#"));
        parameters.put("buildVersion", (String) pluginSettings.get("com.evvelia.atlas.jira.d42jira:build"));
        outputParameters.addParameters(new MapDonor(parameters));
        return VM_MIGRATE;
    }

    /**
     * On confirmation the model and build versions are set back to 26 and 29, so the upgrades
     * from there run again at the next start.
     */
    protected String processMigrateAction(final Map<String, String> parameters, @Nonnull final ErrorHolder outputParameters) {
        if (ObjectUtils.booleanValue(parameters.get(TOKEN_CONFIRM_MIGRATE), false)) {
            final PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
            // Both values are stored as strings, matching the String casts in
            // processGetMigrateAction.
            pluginSettings.put("AO_AC8402_#", "26");
            pluginSettings.put("com.evvelia.atlas.jira.d42jira:build", "29");
            return null;
        }
        outputParameters.addErrorMessage(i18n.getText("com.evvelia.atlas.page.settings.confirm.migrate.error"));
        // Without confirmation the get handler runs again, rereading the stored versions so the
        // page shows them unchanged next to the error.
        return processGetMigrateAction(parameters, outputParameters);
    }

    @Override
    public String processRequestServletAction(final String action, final Map<String, String> parameters, final ErrorHolder outputParameters) {
        // A null or unknown action falls through to the view page. Comparing from the constant
        // avoids an exception on null.
        if (ACTION_GET_EDIT.equals(action)) {
            return processGetEditAction(parameters, outputParameters);
        } else if (ACTION_EDIT.equals(action)) {
            return processEditAction(parameters, outputParameters);
        } else if (ACTION_GET_DELETE.equals(action)) {
            return processGetDeleteAction(parameters, outputParameters);
        } else if (ACTION_DELETE.equals(action)) {
            return processDeleteAction(parameters, outputParameters);
        } else if (ACTION_GET_CRON.equals(action)) {
            return processGetCronAction(parameters, outputParameters);
        } else if (ACTION_CRON.equals(action)) {
            return processCronAction(parameters, outputParameters);
        } else if (ACTION_GET_UPDATE.equals(action)) {
            return processGetUpdateAction(parameters, outputParameters);
        } else if (ACTION_UPDATE.equals(action)) {
            return processUpdateAction(parameters, outputParameters);
        } else if (ACTION_ABORT.equals(action)) {
            return processAbortAction(parameters, outputParameters);
        } else if (ACTION_GET_MIGRATE.equals(action)) {
            return processGetMigrateAction(parameters, outputParameters);
        } else if (ACTION_MIGRATE.equals(action)) {
            return processMigrateAction(parameters, outputParameters);
        } else {
            // Also covers a null action, which renders the view page with connection info and job
            // statistics.
            return processViewAction(parameters, outputParameters);
        }
    }

    @Override
    public String[] getActions() {
        // Returns the shared static array itself, not a copy.
        return actions;
    }

    @Override
    public boolean isPostActionOnly(final String actionName) {
        // Actions that change state are POST-only. Their "get" counterparts only render forms.
        return ACTION_EDIT.equals(actionName) || ACTION_CRON.equals(actionName) || ACTION_DELETE.equals(actionName) || ACTION_UPDATE.equals(actionName) || ACTION_ABORT.equals(actionName) || ACTION_MIGRATE.equals(actionName);
    }

    @Override
    public boolean isJson(final String action) {
        // Every action renders a template; none answers with JSON.
        return false;
    }
}
