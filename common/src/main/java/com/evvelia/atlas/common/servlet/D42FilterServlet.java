/*
 * Serves the filter admin page by overriding the action hooks of AbstractActionServlet and
 * delegating most of them to a D42FilterServletProcessor. The processor supplies the list of
 * action names, says which of them answer with JSON and which accept only POST, and runs the
 * action itself. Request parameters come in as string arrays and are reduced to one value per key
 * before the processor sees them. PATH serves both as the page's address and as its default
 * redirect.
 */
package com.evvelia.atlas.common.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.evvelia.atlas.common.manager.D42FilterServletProcessor;
import com.evvelia.atlas.common.model.serialization.ErrorHolder;
import com.evvelia.atlas.common.util.ObjectUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The filter admin page, /plugins/servlet/d42/filteradmin: which items each scope may pick.
 */
public class D42FilterServlet extends AbstractActionServlet {
    private static final long serialVersionUID = 1L;
    public static final String PATH = "/plugins/servlet/d42/filteradmin";

    /**
     * Transient, so it is left out when the servlet is serialized; only the constructor sets it.
     */
    private final transient D42FilterServletProcessor processor;

    public D42FilterServlet(UserManager userManager, LoginUriProvider loginUriProvider, TemplateRenderer renderer,
                                   ApplicationProperties applicationProperties, XsrfTokenValidator tokenValidator,
                                   XsrfTokenAccessor tokenAccessor, D42FilterServletProcessor processor) {
        super(userManager, loginUriProvider, renderer, applicationProperties, tokenValidator, tokenAccessor);
        this.processor = processor;
    }

    @Override
    protected String executeAction(String actionName, Map<String, String[]> parameters, ErrorHolder output) {
        // flatten keeps the first value of each key and drops keys with empty arrays, so {"id":
        // ["3", "4"]} reaches the processor as {"id": "3"}.
        return processor.processRequestServletAction(actionName, ObjectUtils.flatten(parameters), output);
    }

    @Override
    protected List<String> getActions() {
        return Arrays.asList(processor.getActions());
    }

    @Override
    protected ActionResultType getActionResultType(String actionName) {
        // Any action the processor does not mark as JSON is rendered as HTML.
        return processor.isJson(actionName) ? ActionResultType.JSON : ActionResultType.HTML;
    }

    @Override
    protected ActionRequestMethodType getActionRequestMethodType(String actionName) {
        // Actions not marked POST-only accept every request method.
        return processor.isPostActionOnly(actionName) ? ActionRequestMethodType.POST : ActionRequestMethodType.ALL;
    }

    @Override
    protected String getDefaultRedirect() {
        // A path without host, so it stays valid whatever base URL the application has.
        return PATH;
    }
}
