// Stand-in for a host application (Jira, Confluence): its services, and the part of its web layer and plug-in
// system that the plug-ins use. It is not the host's code.
package com.evvelia.atlas.standin.host;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.evvelia.atlas.common.model.ao.ConfigurationItemAO;
import com.evvelia.atlas.common.model.ao.ConfigurationItemFilterAO;
import com.evvelia.atlas.common.model.ao.ConfigurationItemTypeAO;
import com.evvelia.atlas.common.model.ao.D42SupportAO;
import com.evvelia.atlas.common.model.ao.FilterAO;
import com.evvelia.atlas.common.model.ao.FilteredConfigurationItemAO;
import com.evvelia.atlas.common.model.ao.ParameterAO;
import com.evvelia.atlas.common.model.ao.ParameterFilterAO;
import com.evvelia.atlas.common.model.ao.ParameterTypeAO;
import com.evvelia.atlas.standin.StandInActiveObjects;
import com.evvelia.atlas.standin.StandInApplication;
import com.evvelia.atlas.standin.StandInAuthentication;
import com.evvelia.atlas.standin.StandInI18nResolver;
import com.evvelia.atlas.standin.StandInPluginSettingsFactory;
import com.evvelia.atlas.standin.StandInSchedulerService;
import com.evvelia.atlas.standin.StandInTemplateRenderer;
import com.evvelia.atlas.standin.StandInTransactionTemplate;
import com.evvelia.atlas.standin.StandInUserManager;
import com.evvelia.atlas.standin.StandInXsrf;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.java.ao.RawEntity;

import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Serves on 127.0.0.1: servlets at their full path (/plugins/servlet/...), REST resources under
 * /rest/d42/1.0 and host pages. Users log in with HTTP basic auth (admin/admin, user/user). A POST
 * to /admin/plugins/enable enables the plug-in again, as the host's plug-in manager does.
 */
public abstract class StandInHost {
    public static final String REST_PATH = "/rest/d42/1.0";
    /** The plug-ins' entities, as their descriptors' ao modules list them. */
    @SuppressWarnings("unchecked")
    static final Class<? extends RawEntity<?>>[] ENTITIES = new Class[] {ConfigurationItemTypeAO.class, ParameterTypeAO.class,
            ConfigurationItemAO.class, ParameterAO.class, FilterAO.class, ConfigurationItemFilterAO.class, ParameterFilterAO.class,
            FilteredConfigurationItemAO.class, D42SupportAO.class};
    /** Where the host keeps the model version of the plug-ins' data. */
    public static final String MODEL_VERSION_KEY = StandInActiveObjects.TABLE_PREFIX + "#";

    protected final String baseUrl;
    protected final StandInActiveObjects activeObjects = new StandInActiveObjects();
    protected final StandInPluginSettingsFactory pluginSettingsFactory = new StandInPluginSettingsFactory();
    protected final StandInTransactionTemplate transactionTemplate = new StandInTransactionTemplate();
    protected final StandInSchedulerService schedulerService = new StandInSchedulerService();
    protected final StandInUserManager userManager = new StandInUserManager();
    protected final StandInApplication application;
    protected final StandInXsrf xsrf = new StandInXsrf();
    protected final StandInI18nResolver i18n;
    protected final StandInTemplateRenderer templateRenderer;
    protected final ServletContextHandler context = new ServletContextHandler();
    private final Server server;
    private final ResourceConfig restResources = new ResourceConfig();
    private Runnable reEnable;

    protected StandInHost(int port, String... i18nResources) {
        baseUrl = "http://127.0.0.1:" + port;
        application = new StandInApplication(baseUrl);
        i18n = new StandInI18nResolver(i18nResources);
        templateRenderer = new StandInTemplateRenderer(i18n);
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        // The hosts' own filters set UTF-8 on every response before a plug-in's servlet runs.
        server.getConnectors()[0].getConnectionFactory(HttpConnectionFactory.class).getHttpConfiguration()
                .addCustomizer((connector, configuration, request) -> request.getResponse().setCharacterEncoding("UTF-8"));
        context.setContextPath("/");
        context.addFilter(new FilterHolder(new StandInAuthentication()), "/*", EnumSet.of(DispatcherType.REQUEST));
        server.setHandler(context);
        addServlet("/admin/plugins/enable", new HttpServlet() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
                if (!StandInAuthentication.isSystemAdmin(StandInAuthentication.getCurrentUser())) {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }
                reEnable.run();
                response.setContentType("text/plain");
                response.getWriter().write("enabled");
            }
        });
    }

    protected void addServlet(String path, HttpServlet servlet) {
        context.addServlet(new ServletHolder(servlet), path);
    }

    protected void addRestResource(Object resource) {
        restResources.register(resource);
    }

    protected void addRestFilter(Filter filter) {
        context.addFilter(new FilterHolder(filter), REST_PATH + "/*", EnumSet.of(DispatcherType.REQUEST));
    }

    /**
     * What the host does when it enables the plug-in: runs the data upgrade tasks whose model
     * version is above the stored one, migrates the current entities, runs the plug-in upgrade task
     * when the stored build is below its build number, stores the new markers, and starts the
     * lifecycle components.
     */
    protected void enable(final ActiveObjectsUpgradeTask[] activeObjectsUpgradeTasks, final PluginUpgradeTask pluginUpgradeTask,
                          final LifecycleAware... lifecycleComponents) throws Exception {
        // Each POST to /admin/plugins/enable replays this call with the same task and component
        // instances, so onStart runs again on objects that have already started.
        reEnable = () -> {
            try {
                enable(activeObjectsUpgradeTasks, pluginUpgradeTask, lifecycleComponents);
            } catch (Exception e) {
                throw new IllegalStateException("Enabling the plug-in failed", e);
            }
        };
        PluginSettings globalSettings = pluginSettingsFactory.createGlobalSettings();
        ActiveObjectsUpgradeTask[] tasks = activeObjectsUpgradeTasks.clone();
        Arrays.sort(tasks, Comparator.comparingInt(task -> Integer.parseInt(task.getModelVersion().toString())));
        for (ActiveObjectsUpgradeTask task : tasks) {
            int storedVersion = Integer.parseInt(String.valueOf(globalSettings.get(MODEL_VERSION_KEY) == null ? "0" : globalSettings.get(MODEL_VERSION_KEY)));
            if (Integer.parseInt(task.getModelVersion().toString()) > storedVersion) {
                task.upgrade(task.getModelVersion(), activeObjects);
                globalSettings.put(MODEL_VERSION_KEY, task.getModelVersion().toString());
            }
        }
        // Migrates the fixed ENTITIES list whatever the enabled plug-in declares, whereas the
        // host's Active Objects migrates the entities listed in that plug-in's ao module.
        activeObjects.migrate(ENTITIES);
        if (pluginUpgradeTask != null) {
            String buildKey = pluginUpgradeTask.getPluginKey() + ":build";
            Object storedBuild = globalSettings.get(buildKey);
            if (storedBuild == null || Integer.parseInt(storedBuild.toString()) < pluginUpgradeTask.getBuildNumber()) {
                // Only one SAL upgrade task is taken, and the messages that doUpgrade returns are
                // ignored, so the build is stored even when the task reports errors; SAL's upgrade
                // manager does not record the build for a task that returns error messages.
                pluginUpgradeTask.doUpgrade();
                globalSettings.put(buildKey, Integer.toString(pluginUpgradeTask.getBuildNumber()));
            }
        }
        for (LifecycleAware component : lifecycleComponents) {
            component.onStart();
        }
    }

    public void start() throws Exception {
        // The REST servlet is built here from the resources registered so far, so addRestResource
        // has to be called before start for a resource to be served.
        context.addServlet(new ServletHolder(new ServletContainer(restResources)), REST_PATH + "/*");
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    static int port(String[] args, String property, int defaultPort) {
        return args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger(property, defaultPort);
    }
}
