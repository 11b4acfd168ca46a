// Stand-in for the Confluence host: runs the Confluence plug-in as its descriptor declares it. Not Confluence's code.
package com.evvelia.atlas.standin.host;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.evvelia.atlas.common.manager.D42ConfigurationServletProcessorImpl;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42DataManagerImpl;
import com.evvelia.atlas.common.manager.D42JobStatisticsManager;
import com.evvelia.atlas.common.manager.D42JobStatisticsManagerImpl;
import com.evvelia.atlas.common.manager.D42SettingsManager;
import com.evvelia.atlas.common.manager.D42SettingsManagerImpl;
import com.evvelia.atlas.common.manager.D42SupportManager;
import com.evvelia.atlas.common.manager.D42SupportManagerImpl;
import com.evvelia.atlas.common.servlet.D42ConfigurationServlet;
import com.evvelia.atlas.common.servlet.D42FilterServlet;
import com.evvelia.atlas.confluence.manager.D42ConfluenceDataUpdaterMonitorImpl;
import com.evvelia.atlas.confluence.manager.D42ConfluenceFilterServletProcessorImpl;
import com.evvelia.atlas.standin.StandInSpaces;

/**
 * Demo data: the spaces DEMO (id 100) and OPS (id 101). Port: first argument or -Dconfluence.port
 * (default 8090).
 */
public class ConfluenceHost extends StandInHost {
    final StandInSpaces spaceManager = new StandInSpaces();
    final D42SettingsManager settingsManager = new D42SettingsManagerImpl(pluginSettingsFactory);
    final D42SupportManager supportManager = new D42SupportManagerImpl(activeObjects, settingsManager);
    final D42DataManager dataManager = new D42DataManagerImpl(activeObjects, supportManager);
    final D42JobStatisticsManager jobStatisticsManager = new D42JobStatisticsManagerImpl(pluginSettingsFactory);
    final D42ConfluenceDataUpdaterMonitorImpl dataUpdaterMonitor = new D42ConfluenceDataUpdaterMonitorImpl(settingsManager,
            jobStatisticsManager, dataManager, schedulerService, transactionTemplate);

    public ConfluenceHost(int port) throws Exception {
        super(port, "com.evvelia.atlas.i18n.common", "com.evvelia.atlas.i18n.confluence");
        spaceManager.addSpace(100, "DEMO");
        spaceManager.addSpace(101, "OPS");

        addServlet(D42ConfigurationServlet.PATH, new D42ConfigurationServlet(userManager, application, templateRenderer, application,
                xsrf, xsrf, new D42ConfigurationServletProcessorImpl(dataManager, dataUpdaterMonitor, settingsManager, i18n,
                        transactionTemplate, jobStatisticsManager, pluginSettingsFactory, supportManager)));
        addServlet(D42FilterServlet.PATH, new D42FilterServlet(userManager, application, templateRenderer, application, xsrf, xsrf,
                new D42ConfluenceFilterServletProcessorImpl(dataManager, i18n, spaceManager, settingsManager)));

        enable(new ActiveObjectsUpgradeTask[0], null, dataUpdaterMonitor);
    }

    public static void main(String[] args) throws Exception {
        ConfluenceHost host = new ConfluenceHost(port(args, "confluence.port", 8090));
        host.start();
        System.out.println("Confluence stand-in host on " + host.getBaseUrl());
    }
}
