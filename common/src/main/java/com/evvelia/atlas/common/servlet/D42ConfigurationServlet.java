/*
 * Serves the configuration admin page by sending each action to one of two processors: the schema
 * processor for the names it lists, and the configuration processor for all others. The action
 * list, result type and method rule are all taken from the same processor that runs the action.
 * The default action runs both processors on one output, so the view page gets the configuration
 * and the schema data.
 */
package com.evvelia.atlas.common.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.evvelia.atlas.common.manager.D42ConfigurationServletProcessor;
import com.evvelia.atlas.common.manager.D42SchemaServletProcessor;
import com.evvelia.atlas.common.model.serialization.ErrorHolder;
import com.evvelia.atlas.common.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The configuration admin page, /plugins/servlet/d42/configurationadmin: the connection to the
 * CMDB server and the sync, and the schema. The schema actions go to the schema processor; the
 * view page shows both.
 */
public class D42ConfigurationServlet extends AbstractActionServlet {
    private static final long serialVersionUID = 1L;
    public static final String PATH = "/plugins/servlet/d42/configurationadmin";

    /**
     * Transient because the servlet is Serializable while the processors are injected services.
     */
    private final transient D42ConfigurationServletProcessor processor;
    private final transient D42SchemaServletProcessor schemaProcessor;

    public D42ConfigurationServlet(UserManager userManager, LoginUriProvider loginUriProvider, TemplateRenderer renderer,
                                   ApplicationProperties applicationProperties, XsrfTokenValidator tokenValidator,
                                   XsrfTokenAccessor tokenAccessor, D42ConfigurationServletProcessor processor,
                                   D42SchemaServletProcessor schemaProcessor) {
        super(userManager, loginUriProvider, renderer, applicationProperties, tokenValidator, tokenAccessor);
        this.processor = processor;
        this.schemaProcessor = schemaProcessor;
    }

    private D42ConfigurationServletProcessor getProcessor(String actionName) {
        // Schema names win: a name that both processors list goes to the schema processor.
        return Arrays.asList(schemaProcessor.getActions()).contains(actionName) ? schemaProcessor : processor;
    }

    @Override
    protected String executeAction(String actionName, Map<String, String[]> parameters, ErrorHolder output) {
        // The servlet API gives an array of values for each name; the processors take one value
        // per name.
        Map<String, String> flatParameters = ObjectUtils.flatten(parameters);
        String template = getProcessor(actionName).processRequestServletAction(actionName, flatParameters, output);
        // For the default view, the schema processor then adds its data to the same output. Its
        // returned template is ignored, so the configuration processor picks the page.
        if (DEFAULT_ACTION.equals(actionName)) {
            // Adds the schema the view page lists.
            schemaProcessor.processRequestServletAction(actionName, flatParameters, output);
        }
        return template;
    }

    @Override
    protected List<String> getActions() {
        // Starts from a fresh copy, so adding the schema actions does not change the array either
        // processor returned.
        List<String> actions = new ArrayList<String>(Arrays.asList(processor.getActions()));
        actions.addAll(Arrays.asList(schemaProcessor.getActions()));
        return actions;
    }

    @Override
    protected ActionResultType getActionResultType(String actionName) {
        return getProcessor(actionName).isJson(actionName) ? ActionResultType.JSON : ActionResultType.HTML;
    }

    @Override
    protected ActionRequestMethodType getActionRequestMethodType(String actionName) {
        // Actions are either POST-only or open to both methods; this servlet never limits one to
        // GET.
        return getProcessor(actionName).isPostActionOnly(actionName) ? ActionRequestMethodType.POST
                : ActionRequestMethodType.ALL;
    }

    @Override
    protected String getDefaultRedirect() {
        // The same path that AbstractActionServlet.checkPermissions matches to let any logged-in
        // user run getSchemaAndData.
        return PATH;
    }
}
