// Stand-in for the Confluence host: runs the Confluence plug-in as its descriptor declares it. Not Confluence's code.
package com.evvelia.atlas.standin.host;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.confluence.macro.Macro;
import com.evvelia.atlas.common.manager.D42ConfigurationServletProcessorImpl;
import com.evvelia.atlas.common.manager.D42SchemaServletProcessorImpl;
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
import com.evvelia.atlas.common.servlet.D42ConfigurationServlet;
import com.evvelia.atlas.common.servlet.D42FilterServlet;
import com.evvelia.atlas.confluence.macro.D42DetailMacro;
import com.evvelia.atlas.confluence.macro.D42LinkMacro;
import com.evvelia.atlas.confluence.macro.D42TableMacro;
import com.evvelia.atlas.confluence.job.D42ConfluencePluginUpgradeTask;
import com.evvelia.atlas.confluence.manager.D42ConfluenceDataUpdaterMonitorImpl;
import com.evvelia.atlas.confluence.manager.D42ConfluenceFilterServletProcessorImpl;
import com.evvelia.atlas.confluence.manager.D42ConfluenceRestrictFilter;
import com.evvelia.atlas.confluence.rest.D42ConfluenceRestService;
import com.evvelia.atlas.standin.StandInConfluenceUsers;
import com.evvelia.atlas.standin.StandInSpaces;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.servlet.FilterHolder;

/**
 * Demo data: the spaces DEMO (id 100) and OPS (id 101); in DEMO the page 1000 with a details, a
 * link and a table macro, in OPS the page 1001 with a details macro. Port: first argument or
 * -Dconfluence.port (default 8090).
 */
public class ConfluenceHost extends StandInHost {
    public static final String PLUGIN_KEY = "com.evvelia.atlas.confluence.d42confluence";

    final StandInSpaces spaceManager = new StandInSpaces();
    final D42SettingsManager settingsManager = new D42SettingsManagerImpl(pluginSettingsFactory);
    final D42SupportManager supportManager = new D42SupportManagerImpl(activeObjects, settingsManager);
    final D42DataManager dataManager = new D42DataManagerImpl(activeObjects, supportManager);
    final D42JobStatisticsManager jobStatisticsManager = new D42JobStatisticsManagerImpl(pluginSettingsFactory);
    final StandInConfluenceUsers users = new StandInConfluenceUsers();
    final D42ConfluenceFilterServletProcessorImpl filterProcessor;
    final D42ConfluenceDataUpdaterMonitorImpl dataUpdaterMonitor = new D42ConfluenceDataUpdaterMonitorImpl(settingsManager,
            jobStatisticsManager, dataManager, schedulerService, transactionTemplate);

    public ConfluenceHost(int port) throws Exception {
        this(port, null);
    }

    /**
     * With a CMDB address, the plug-in is enabled on the data of release 2.5 (LegacyData), connected to that address.
     */
    public ConfluenceHost(int port, String legacyCmdbUrl) throws Exception {
        super(port, "com.evvelia.atlas.i18n.common", "com.evvelia.atlas.i18n.confluence");
        spaceManager.addSpace(100, "DEMO");
        spaceManager.addSpace(101, "OPS");
        filterProcessor = new D42ConfluenceFilterServletProcessorImpl(dataManager, i18n, spaceManager, settingsManager);

        addServlet(D42ConfigurationServlet.PATH, new D42ConfigurationServlet(userManager, application, templateRenderer, application,
                xsrf, xsrf, new D42ConfigurationServletProcessorImpl(dataManager, dataUpdaterMonitor, settingsManager, i18n,
                        transactionTemplate, jobStatisticsManager, pluginSettingsFactory, supportManager),
                new D42SchemaServletProcessorImpl(dataManager, i18n)));
        addServlet(D42FilterServlet.PATH, new D42FilterServlet(userManager, application, templateRenderer, application, xsrf, xsrf,
                filterProcessor));
        context.addFilter(new FilterHolder(users), "/*", EnumSet.of(DispatcherType.REQUEST));
        addRestFilter(new D42ConfluenceRestrictFilter(pluginSettingsFactory, spaceManager));
        addRestResource(new D42ConfluenceRestService(new D42FieldRestService(dataManager, settingsManager, i18n)));

        Map<String, Macro> macros = new HashMap<String, Macro>();
        macros.put("d42-details", new D42DetailMacro(settingsManager, dataManager, spaceManager, i18n, pluginSettingsFactory));
        macros.put("d42-link", new D42LinkMacro(settingsManager, dataManager, spaceManager, i18n, pluginSettingsFactory));
        macros.put("d42-table", new D42TableMacro(settingsManager, dataManager, spaceManager, i18n, pluginSettingsFactory));
        ConfluencePages pages = new ConfluencePages(this, macros);
        for (String path : new String[] {"/pages/viewpage.action", "/admin/d42restrictspaces.action", "/spaces/d42filters.action"}) {
            addServlet(path, pages);
        }
        pages.addPage(1000, "DEMO", "CMDB overview", macro("d42-details", "d42Value", "D1") + macro("d42-link", "objectType", "Device",
                "objectId", "3") + macro("d42-table", "d42Type", "D", "d42SecondLevelId", "0"));
        pages.addPage(1001, "OPS", "Database server", macro("d42-details", "objectName", "db-01"));

        if (legacyCmdbUrl != null) {
            LegacyData.seed(activeObjects, pluginSettingsFactory, PLUGIN_KEY, legacyCmdbUrl, 100, 0);
        }
        enable(new ActiveObjectsUpgradeTask[] {new Device42ActiveObjectsUpgradeTask(), new Device42ActiveObjectsUpgradeTask31()},
                new D42ConfluencePluginUpgradeTask(settingsManager, pluginSettingsFactory, dataManager, spaceManager), dataUpdaterMonitor);
    }

    /**
     * Each macro element gets only the ac:name attribute and one ac:parameter child per name and
     * value pair. Names and values are copied into the markup as given, so callers pass plain
     * values such as DEMO or db-01. An odd number of parameters makes parameters[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static String macro(String name, String... parameters) {
        StringBuilder result = new StringBuilder("<ac:structured-macro ac:name=\"" + name + "\">");
        for (int i = 0; i < parameters.length; i += 2) {
            result.append("<ac:parameter ac:name=\"").append(parameters[i]).append("\">").append(parameters[i + 1]).append("</ac:parameter>");
        }
        return result.append("</ac:structured-macro>").toString();
    }

    public static void main(String[] args) throws Exception {
        ConfluenceHost host = new ConfluenceHost(port(args, "confluence.port", 8090), System.getProperty("host.legacyCmdbUrl"));
        host.start();
        System.out.println("Confluence stand-in host on " + host.getBaseUrl());
    }
}
