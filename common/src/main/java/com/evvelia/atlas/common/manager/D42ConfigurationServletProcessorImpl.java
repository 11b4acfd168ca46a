/*
 * Handles the admin connection pages. processRequestServletAction picks a handler by action name.
 * Each handler reads the request parameters and fills the ErrorHolder with form values, statistics
 * and errors for the template. It returns null once a change has gone through, or a template path
 * so that the page is shown again. Edit checks the input and the connection before it saves
 * anything. Delete, update, abort and migrate act only when their confirmation flag in the
 * parameters is true. Cron checks the expression, stores it and then reschedules. All lasting
 * state sits in the injected managers and plugin settings, so this class keeps no state of its own
 * between requests.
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

public class D42ConfigurationServletProcessorImpl
        implements D42ConfigurationServletProcessor {


    private final static Logger.Log log = Logger
            .getInstance(D42ConfigurationServletProcessorImpl.class);

    /**
     * Folder of the Velocity templates. Each VM_ constant below is a path that a handler returns
     * for the caller to render.
     */
    protected final static String VM_BASE = "/com/evvelia/atlas/templates/action/admin/connection/";

    protected static final String VM_VIEW = VM_BASE + "connection-view.vm";
    protected static final String VM_EDIT = VM_BASE + "connection-edit.vm";
    protected static final String VM_DELETE = VM_BASE
            + "delete-confirmation.vm";
    protected static final String VM_UPDATE = VM_BASE
            + "performupdate-view.vm";
    protected static final String VM_MIGRATE = VM_BASE + "migrate-view.vm";
    protected static final String VM_CRON = VM_BASE + "setup-cron-edit.vm";

    /**
     * Action names that processRequestServletAction and isPostActionOnly compare against. An
     * action that matches none of them gets the view page.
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
     * Most of these are request parameter keys, read with ObjectUtils.booleanValue and a default
     * of false, so a missing flag counts as not confirmed. TOKEN_COLLECTED_TYPES and
     * TOKEN_MANUAL_PENDING are output keys instead, written into the ErrorHolder for the
     * templates.
     */
    protected static final String TOKEN_CONFIRM_DELETE = "agreeDelete";
    protected static final String TOKEN_DELETE_SCHEMA = "deleteSchema";
    protected static final String TOKEN_CONFIRM_UPDATE = "agreeUpdate";
    protected static final String TOKEN_FORCE_SCAN = "forceScan";
    protected static final String TOKEN_FULL_RESCAN = "fullRescan";
    protected static final String TOKEN_CONFIRM_ABORT = "agreeAbort";
    protected static final String TOKEN_CONFIRM_MIGRATE = "agreeMigrate";
    protected static final String TOKEN_COLLECTED_TYPES = "collectedTypes";
    protected static final String TOKEN_MANUAL_PENDING = "manualPending";


    /**
     * Holds each of the eleven ACTION_ constants once and is returned by getActions. A new action
     * has to be added here as well as in the dispatcher.
     */
    protected static String[] actions = new String[] {
            ACTION_GET_EDIT, ACTION_GET_CRON, ACTION_GET_DELETE, ACTION_GET_UPDATE,
            ACTION_EDIT, ACTION_CRON, ACTION_DELETE, ACTION_UPDATE, ACTION_ABORT,
            ACTION_GET_MIGRATE, ACTION_MIGRATE };

    protected final D42DataManager dataManager;
    protected final D42DataUpdaterMonitor dataUpdaterMonitor;
    protected final D42SettingsManager settingsManager;
    protected final I18nResolver i18n;
    protected final TransactionTemplate transactionTemplate;
    protected final D42JobStatisticsManager jobStatisticsManager;
    protected final PluginSettingsFactory pluginSettingsFactory;
    protected final D42SupportManager d42SupportManager;

    public D42ConfigurationServletProcessorImpl(
            D42DataManager dataManager, D42DataUpdaterMonitor dataUpdaterMonitor,
            D42SettingsManager settingsManager, I18nResolver i18n,
            TransactionTemplate transactionTemplate, D42JobStatisticsManager jobStatisticsManager,
            PluginSettingsFactory pluginSettingsFactory, D42SupportManager d42SupportManager) {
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
     * Default page. Connection details are added only when some are stored, but job statistics are
     * added in every case, so the page can show them even before a connection is set up.
     */
    protected String processViewAction(Map<String, String> parameters,
                                       @Nonnull ErrorHolder outputParameters) {
        D42ConnectionInfo connectionInfo = settingsManager.getConnectionInfo();
        if (connectionInfo != null) {
            connectionInfo.setAcceptorParameters(
                    outputParameters, dataUpdaterMonitor);
        }
        addJobStatistics(outputParameters);
        return VM_VIEW;
    }

    /**
     * Fills the edit form from the stored connection info and adds the collectable schema for the
     * list of collected types.
     */
    protected String processGetEditAction(Map<String, String> parameters,
                                          @Nonnull ErrorHolder outputParameters) {
        outputParameters.addParameters(settingsManager.getConnectionInfo());
        outputParameters.addParameter(TOKEN_COLLECTED_TYPES, dataManager
                .getCollectableSchema());
        return VM_EDIT;
    }

    /**
     * Builds a candidate D42ConnectionInfo from the submitted form and gathers every field error
     * before it checks anything remote, so the user sees all problems at once. Only when there are
     * no errors does it test the connection. It saves the settings only after that test succeeds.
     */
    protected String processEditAction(Map<String, String> parameters,
                                       @Nonnull ErrorHolder outputParameters) {
        D42ConnectionInfo oldConnectionInfo = settingsManager
                .getConnectionInfo();
        Schema collectableSchema = dataManager.getCollectableSchema();

        D42ConnectionInfo connectionInfo = new D42ConnectionInfo(
                new MapDonor(parameters));

        // Added first because every failure path below renders VM_EDIT again, and that template
        // needs the schema.
        outputParameters.addParameter(TOKEN_COLLECTED_TYPES, collectableSchema);

        if (StringUtils.isBlank(connectionInfo.getBaseUrl())) {
            outputParameters.addError(
                    "baseUrl",
                    i18n.getText("com.evvelia.atlas.page.settings.baseurl.error.blank"));
        }

        if (StringUtils.isBlank(connectionInfo.getUsername())) {
            outputParameters.addError("username", i18n
                    .getText("com.evvelia.atlas.page.settings.username.error.blank"));
        }

        // A blank password keeps the stored one, so the form can be saved again without retyping
        // it. The error is raised only when no non-blank password is stored either.
        if (StringUtils.isBlank(connectionInfo.getPassword())) {
            if (oldConnectionInfo != null && !StringUtils.isBlank(oldConnectionInfo.getPassword())) {
                connectionInfo.setPassword(oldConnectionInfo.getPassword());
            } else {
                outputParameters.addError("password", i18n
                        .getText("com.evvelia.atlas.page.settings.password.error.blank"));
            }
        }

        // Only http and https are accepted, and options 0 means no extra UrlValidator flags. The
        // regex is passed as the authority validator. It matches hosts made of dot-separated
        // labels of 1 to 63 letters, digits or hyphens that neither start nor end with a hyphen,
        // such as d42.example.com.
        String[] schemes = {"http","https"};
        RegexValidator regexUrlValidator = new RegexValidator("^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+" +
                "[A-Za-z]{1,63}$");
        UrlValidator urlValidator = new UrlValidator(schemes, regexUrlValidator, 0L);

        // A blank or null URL fails here too, so baseUrl can carry both the blank error and the
        // invalid error.
        if (!urlValidator.isValid(connectionInfo.getBaseUrl())) {
            outputParameters.addError("baseUrl",
                    i18n.getText("com.evvelia.atlas.page.settings.baseurl.error.invalid"));
        }

        // Zero and negative values are both rejected. For example, a limit of 0 adds an error and
        // prevents saving.
        if (connectionInfo.getLimit() <= 0) {
            outputParameters.addError("limit", i18n
                    .getText("com.evvelia.atlas.page.settings.limit.error.invalid"));
        }

        if (connectionInfo.getSelectLimit() <= 0) {
            outputParameters.addError("selectLimit", i18n
                    .getText("com.evvelia.atlas.page.settings.selectlimit.error.invalid"));
        }

        if (!outputParameters.hasErrors()) {
            try {
                // The client is built from the submitted values rather than the stored ones, so a
                // bad host or bad credentials throw before anything is saved.
                Device42RestClient client = new Device42RestClient(
                        connectionInfo.getBaseUrl(), connectionInfo.getUsername(),
                        connectionInfo.getPassword(), connectionInfo.getDefaultLimit());
                client.checkConnectivity();

                settingsManager.setConnectionInfo(connectionInfo);

                // The schema is read again after saving. If nothing is collectable yet, the
                // default schema is imported, so a first-time setup begins with types to collect.
                if (dataManager.getCollectableSchema().isEmpty()) {
                    dataManager.importDefaultSchema(false);
                }

                // Null tells the caller that the edit succeeded and no form needs to be rendered.
                return null;
            } catch (Device42ClientException ex) {
                // Each failure keeps the user on the form with the exception message. If the
                // schema import fails, the connection info has already been saved by this point.
                log.error("Could not connect to service", ex);
                outputParameters.addErrorMessage(ex.getMessage());
            } catch (URISyntaxException ex) {
                log.error("Could not connect to service", ex);
                outputParameters.addErrorMessage(ex.getMessage());
            } catch (D42Exception ex) {
                log.error("Could not import default scheme", ex);
                outputParameters.addErrorMessage(ex.getMessage());
            }
        }

        // Refills the form from the raw submitted values and then from the parsed connection info.
        // The parsed info includes the carried-over stored password when the field was left blank.
        outputParameters.addParameters(new MapDonor(parameters));
        outputParameters.addParameters(connectionInfo);
        return VM_EDIT;
    }

    /**
     * Passes the request parameters through so the confirmation page can show them before the real
     * delete.
     */
    protected String processGetDeleteAction(Map<String, String> parameters, @Nonnull ErrorHolder outputParameters) {
        outputParameters.addParameters(new MapDonor(parameters));
        return VM_DELETE;
    }

    /**
     * Acts only when agreeDelete is true. It removes the stored connection, then clears job
     * statistics built from the full schema, then deletes the stored data. The schema itself is
     * dropped only when deleteSchema is also true.
     */
    protected String processDeleteAction(Map<String, String> parameters,
                                         @Nonnull ErrorHolder outputParameters) {
        if (ObjectUtils.booleanValue(parameters.get(TOKEN_CONFIRM_DELETE), false)) {
            boolean deleteSchema = ObjectUtils.booleanValue(parameters.get(TOKEN_DELETE_SCHEMA), false);

            settingsManager.deleteConnectionInfo();
            jobStatisticsManager.clearJobStatistics(new JobStatistics(dataManager.getSchema()));
            dataManager.deleteAoData(deleteSchema);
            return null;
        } else {
            outputParameters.addErrorMessage(
                    i18n.getText("com.evvelia.atlas.page.settings.delete.agree.error"));
            return VM_DELETE;
        }
    }

    /**
     * Shared by the view, update and abort paths. It computes the current statistics for the
     * collectable schema and writes them, the schema and the manual-pending flag into the output.
     */
    private void addJobStatistics(@Nonnull ErrorHolder outputParameters) {
        Schema schema = dataManager.getCollectableSchema();
        JobStatistics jobStatistics = jobStatisticsManager.getCurrentJobStatistics(schema);
        jobStatistics.saveToAcceptor(outputParameters);
        outputParameters.addParameter(TOKEN_COLLECTED_TYPES, schema);
        outputParameters.addParameter(TOKEN_MANUAL_PENDING, jobStatisticsManager.isPendingManually());
    }

    /**
     * Shows the update page with the submitted values and the current job statistics.
     */
    protected String processGetUpdateAction(Map<String, String> parameters, @Nonnull ErrorHolder outputParameters) {
        outputParameters.addParameters(new MapDonor(parameters));
        addJobStatistics(outputParameters);
        return VM_UPDATE;
    }

    /**
     * Needs agreeUpdate. It first runs checkManualUpdates, then starts one updater run with the
     * forceScan and fullRescan flags, each false unless sent as true.
     */
    protected String processUpdateAction(Map<String, String> parameters, @Nonnull ErrorHolder outputParameters) {
        outputParameters.addParameters(new MapDonor(parameters));
        boolean confirmUpdate = ObjectUtils.booleanValue(
                parameters.get(TOKEN_CONFIRM_UPDATE), false);
        boolean forceScan = ObjectUtils.booleanValue(
                parameters.get(TOKEN_FORCE_SCAN), false);
        boolean fullRescan = ObjectUtils.booleanValue(
                parameters.get(TOKEN_FULL_RESCAN), false);
        try {
            if (confirmUpdate) {
                dataManager.checkManualUpdates();
                dataUpdaterMonitor.runOnce(forceScan, fullRescan);
                addJobStatistics(outputParameters);
                return null;
            } else {
                outputParameters.addErrorMessage(
                        i18n.getText("com.evvelia.atlas.page.settings.confirm.update.error"));
            }
        } catch (Exception ex) {
            // Catching Exception also covers runtime failures from the managers, so a failed run
            // goes back to the update page with its message instead of propagating.
            log.error("Could not update data", ex);
            outputParameters.addErrorMessage(ex.getMessage());
        }
        return VM_UPDATE;
    }

    /**
     * Abort shares the update template. Without agreeAbort true, or if abortCurrentJob throws, the
     * update page is shown with an error.
     */
    protected String processAbortAction(Map<String, String> parameters, @Nonnull ErrorHolder outputParameters) {
        outputParameters.addParameters(new MapDonor(parameters));
        boolean confirmAbort = ObjectUtils.booleanValue(
                parameters.get(TOKEN_CONFIRM_ABORT), false);
        try {
            if (confirmAbort) {
                dataUpdaterMonitor.abortCurrentJob();
                addJobStatistics(outputParameters);
                return null;
            } else {
                outputParameters.addErrorMessage(
                        i18n.getText("com.evvelia.atlas.page.settings.confirm.abort.error"));
            }
        } catch (Exception ex) {
            log.error("Could not abort execution", ex);
            outputParameters.addErrorMessage(ex.getMessage());
        }
        return VM_UPDATE;
    }

    /**
     * Reads the two stored global plugin settings and puts them into the request map so they reach
     * the template through MapDonor. The parameters map must therefore accept put.
     */
    protected String processGetMigrateAction(Map<String, String> parameters, @Nonnull ErrorHolder outputParameters) {
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        String modelVersion = (String) pluginSettings.get("AO_AC8402_#");
        String buildVersion = (String) pluginSettings.get("com.evvelia.atlas.jira.d42jira:build");
        parameters.put("modelVersion", modelVersion);
        parameters.put("buildVersion", buildVersion);
        outputParameters.addParameters(new MapDonor(parameters));
        return VM_MIGRATE;
    }

    /**
     * With agreeMigrate true it overwrites both global settings with fixed values and returns
     * null. Otherwise it adds an error, re-reads the current values and shows the migrate page
     * again.
     */
    protected String processMigrateAction(Map<String, String> parameters, @Nonnull ErrorHolder outputParameters) {
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        boolean migrate = ObjectUtils.booleanValue(
                parameters.get(TOKEN_CONFIRM_MIGRATE), false);
        if (migrate) {
            pluginSettings.put("AO_AC8402_#", "26");
            pluginSettings.put("com.evvelia.atlas.jira.d42jira:build", "29");
            return null;
        } else {
            outputParameters.addErrorMessage(
                    i18n.getText("com.evvelia.atlas.page.settings.confirm.migrate.error"));
        }
        String modelVersion = (String) pluginSettings.get("AO_AC8402_#");
        String buildVersion = (String) pluginSettings.get("com.evvelia.atlas.jira.d42jira:build");
        parameters.put("modelVersion", modelVersion);
        parameters.put("buildVersion", buildVersion);
        outputParameters.addParameters(new MapDonor(parameters));
        return VM_MIGRATE;
    }

    /**
     * Prefills the cron form from the stored connection info.
     */
    protected String processGetCronAction(Map<String, String> parameters, @Nonnull ErrorHolder outputParameters) {
        outputParameters.addParameters(settingsManager.getConnectionInfo());
        return VM_CRON;
    }

    /**
     * Only the cron field of the parsed connection info is used. A blank expression skips
     * validation and is stored as it is. A non-blank one must pass validateCronExpression.
     */
    protected String processCronAction(Map<String, String> parameters, @Nonnull ErrorHolder outputParameters) {
        D42ConnectionInfo connectionInfo = new D42ConnectionInfo(
                new MapDonor(parameters));

        if (StringUtils.isBlank(connectionInfo.getCron()) ||
                dataUpdaterMonitor.validateCronExpression(
                        connectionInfo.getCron())) {
            settingsManager.setCron(connectionInfo.getCron());
            try {
                // The cron value is stored before rescheduling. If reSchedule throws, the new
                // expression stays saved and the form shows the error.
                dataUpdaterMonitor.reSchedule();
                return null;
            } catch (D42Exception ex) {
                log.error("Could not reschedule", ex);
                outputParameters.addErrorMessage(ex.getMessage());
            }
        } else {
            outputParameters.addError("cron", i18n
                    .getText("com.evvelia.atlas.page.settings.setupcron.cron.error.format"));
        }

        outputParameters.addParameters(new MapDonor(parameters));
        return VM_CRON;
    }

    /**
     * Calls equals on the constants, so a null or unknown action does not throw and falls through
     * to the view page.
     */
    @Override
    public String processRequestServletAction(
            String action, Map<String, String> parameters, ErrorHolder outputParameters) {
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
        }
        return processViewAction(parameters, outputParameters);
    }

    /**
     * Returns the shared static array itself, not a copy.
     */
    @Override
    public String[] getActions() {
        return actions;
    }

    /**
     * These six state-changing actions must be posted. The get actions and the view page may be
     * reached without a POST.
     */
    @Override
    public boolean isPostActionOnly(String actionName) {
        if (ACTION_EDIT.equals(actionName) ||
                ACTION_CRON.equals(actionName) ||
                ACTION_DELETE.equals(actionName) ||
                ACTION_UPDATE.equals(actionName) ||
                ACTION_ABORT.equals(actionName) ||
                ACTION_MIGRATE.equals(actionName)) {
            return true;
        }
        return false;
    }

    /**
     * No action here answers with JSON, so every non-null result is a template path.
     */
    @Override
    public boolean isJson(String action) {
        return false;
    }
}
