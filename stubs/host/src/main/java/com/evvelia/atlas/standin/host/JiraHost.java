// Stand-in for the Jira host: runs the Jira plug-in as its descriptor declares it. Not Jira's code.
package com.evvelia.atlas.standin.host;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.TextFieldCharacterLengthValidator;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.evvelia.atlas.common.job.upgrade.v26.Device42ActiveObjectsUpgradeTask;
import com.evvelia.atlas.common.job.upgrade.v30.Device42ActiveObjectsUpgradeTask31;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42DataManagerImpl;
import com.evvelia.atlas.common.manager.D42JobStatisticsManager;
import com.evvelia.atlas.common.manager.D42JobStatisticsManagerImpl;
import com.evvelia.atlas.common.manager.D42SettingsManager;
import com.evvelia.atlas.common.manager.D42SettingsManagerImpl;
import com.evvelia.atlas.common.manager.D42SupportManager;
import com.evvelia.atlas.common.manager.D42SupportManagerImpl;
import com.evvelia.atlas.common.service.D42FieldRestService;
import com.evvelia.atlas.common.manager.D42SchemaServletProcessorImpl;
import com.evvelia.atlas.common.servlet.D42ConfigurationServlet;
import com.evvelia.atlas.common.servlet.D42FilterServlet;
import com.evvelia.atlas.jira.field.D42JiraConnectorField;
import com.evvelia.atlas.jira.field.D42JiraConnectorFieldSearcher;
import com.evvelia.atlas.jira.job.D42JiraPluginUpgradeTask;
import com.evvelia.atlas.jira.manager.D42JiraConfigurationServletProcessorImpl;
import com.evvelia.atlas.jira.manager.D42JiraDataUpdaterMonitorImpl;
import com.evvelia.atlas.jira.manager.D42JiraFilterServletProcessorImpl;
import com.evvelia.atlas.jira.manager.D42JiraSettingsManager;
import com.evvelia.atlas.jira.manager.D42JiraSettingsManagerImpl;
import com.evvelia.atlas.jira.service.D42JiraRestService;
import com.evvelia.atlas.jira.service.D42SDAuthRemoverCustomFilter;
import com.evvelia.atlas.jira.workflow.AutoFunction;
import com.evvelia.atlas.jira.workflow.AutoFunctionFactory;
import com.evvelia.atlas.jira.workflow.FieldCondition;
import com.evvelia.atlas.jira.workflow.FieldConditionFactory;
import com.evvelia.atlas.jira.workflow.FieldValidator;
import com.evvelia.atlas.jira.workflow.FieldValidatorFactory;
import com.evvelia.atlas.standin.StandInIssueSearch;
import com.evvelia.atlas.standin.StandInJira;

/**
 * Demo data: the projects DEMO (id 10000) and OPS (10001), the issues DEMO-1 to DEMO-3, the CMDB
 * fields "CMDB items" (10100), "Subnet" (10101) and "Reserved IP" (10102), and the text field
 * "IP messages" (10103). Port: first argument or -Djira.port (default 8080).
 */
public class JiraHost extends StandInHost {
    public static final String PLUGIN_KEY = "com.evvelia.atlas.jira.d42jira";

    final StandInJira jira = new StandInJira();
    final StandInIssueSearch search = new StandInIssueSearch(jira);
    final FieldVisibilityManager fieldVisibilityManager = new FieldVisibilityManager() {
    };
    final D42SettingsManager settingsManager = new D42SettingsManagerImpl(pluginSettingsFactory);
    final D42SupportManager supportManager = new D42SupportManagerImpl(activeObjects, settingsManager);
    final D42DataManager dataManager = new D42DataManagerImpl(activeObjects, supportManager);
    final D42JobStatisticsManager jobStatisticsManager = new D42JobStatisticsManagerImpl(pluginSettingsFactory);
    final D42JiraSettingsManager jiraSettingsManager = new D42JiraSettingsManagerImpl(jira);
    final D42JiraDataUpdaterMonitorImpl dataUpdaterMonitor = new D42JiraDataUpdaterMonitorImpl(settingsManager,
            jobStatisticsManager, dataManager, schedulerService, transactionTemplate);
    final D42JiraConnectorField fieldType = new D42JiraConnectorField(new CustomFieldValuePersister() {
    }, new GenericConfigManager() {
    }, new TextFieldCharacterLengthValidator() {
    }, dataManager, settingsManager, i18n, pluginSettingsFactory);

    public JiraHost(int port) throws Exception {
        this(port, null);
    }

    /**
     * With a CMDB address, the plug-in is enabled on the data of release 2.5 (LegacyData), connected to that address.
     */
    public JiraHost(int port, String legacyCmdbUrl) throws Exception {
        super(port, "com.evvelia.atlas.i18n.common", "com.evvelia.atlas.i18n.jira");
        ComponentAccessor.initialise(jira);
        jira.addProject(10000, "DEMO");
        jira.addProject(10001, "OPS");
        for (CustomField field : new CustomField[] {jira.addCustomField(10100, "CMDB items", fieldType),
                jira.addCustomField(10101, "Subnet", fieldType), jira.addCustomField(10102, "Reserved IP", fieldType)}) {
            search.addSearcher(field, new D42JiraConnectorFieldSearcher(fieldVisibilityManager, dataManager));
        }
        jira.addCustomField(10103, "IP messages", new GenericTextCFType(null, null));
        // Issue ids and keys are fixed here, whereas Jira allocates both itself when an issue is
        // created.
        jira.addIssue(20001, "DEMO-1", 10000, "Web front end is slow", "admin");
        jira.addIssue(20002, "DEMO-2", 10000, "Add memory to the database server", "user");
        jira.addIssue(20003, "DEMO-3", 10000, "Give the new VM an address", "user");

        addServlet(D42ConfigurationServlet.PATH, new D42ConfigurationServlet(userManager, application, templateRenderer, application,
                xsrf, xsrf, new D42JiraConfigurationServletProcessorImpl(dataManager, dataUpdaterMonitor, settingsManager, i18n,
                        jiraSettingsManager, jira, transactionTemplate, jobStatisticsManager, pluginSettingsFactory, supportManager),
                new D42SchemaServletProcessorImpl(dataManager, i18n)));
        addServlet(D42FilterServlet.PATH, new D42FilterServlet(userManager, application, templateRenderer, application, xsrf, xsrf,
                new D42JiraFilterServletProcessorImpl(settingsManager, i18n, jiraSettingsManager, dataManager, jira, settingsManager)));
        JiraPages pages = new JiraPages(this,
                new FieldConditionFactory(dataManager, jiraSettingsManager, jira, i18n),
                new FieldCondition(jira, jiraSettingsManager, dataManager, settingsManager, i18n),
                new FieldValidatorFactory(dataManager, jiraSettingsManager, jira, i18n),
                new FieldValidator(jira, jiraSettingsManager, dataManager, settingsManager, i18n),
                new AutoFunctionFactory(jiraSettingsManager, jira),
                new AutoFunction(jira, settingsManager, dataManager, jira, jira));
        for (String path : JiraPages.pathsServed()) {
            addServlet(path, pages);
        }
        addRestFilter(new D42SDAuthRemoverCustomFilter(jira));
        addRestResource(new D42FieldRestService(dataManager, settingsManager, i18n));
        addRestResource(new D42JiraRestService(jiraSettingsManager, search, dataManager));

        if (legacyCmdbUrl != null) {
            LegacyData.seed(activeObjects, pluginSettingsFactory, PLUGIN_KEY, legacyCmdbUrl, 10000, 10100);
        }
        enable(new ActiveObjectsUpgradeTask[] {new Device42ActiveObjectsUpgradeTask(), new Device42ActiveObjectsUpgradeTask31()},
                new D42JiraPluginUpgradeTask(settingsManager, pluginSettingsFactory, dataManager, jira, jiraSettingsManager), dataUpdaterMonitor);
    }

    public static void main(String[] args) throws Exception {
        JiraHost host = new JiraHost(port(args, "jira.port", 8080), System.getProperty("host.legacyCmdbUrl"));
        host.start();
        System.out.println("Jira stand-in host on " + host.getBaseUrl());
    }
}
