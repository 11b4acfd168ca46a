/*
 * Runs one named action per request, chosen by the "action" parameter, and renders its result as a
 * Velocity page or as JSON. GET and POST both go to doService, but POST is first checked against
 * the form-encoded XSRF token. doService then checks the user, the action name and the allowed
 * HTTP method, in that order, and answers 501 when the name or method does not fit. Subclasses
 * supply the action list, each action's result type and method rule, the action itself
 * (executeAction) and the redirect target. The default action needs none of these mappings: it is
 * always allowed, HTML and open to any method.
 */
package com.evvelia.atlas.common.servlet;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.evvelia.atlas.common.model.serialization.ErrorHolder;
import com.evvelia.atlas.common.model.serialization.JsonParameters;
import com.evvelia.atlas.common.model.serialization.VelocityParameters;
import com.evvelia.atlas.common.util.ObjectUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.lang.StringUtils;

/**
 * Simple wrapper for action execution
 */
public abstract class AbstractActionServlet extends HttpServlet {

    private static final Logger.Log log = Logger.getInstance(AbstractActionServlet.class);

    /**
     * Used when the request has no action, or an empty one; getActionsWithDefault adds it to every
     * subclass's list.
     */
    protected static final String DEFAULT_ACTION = "default";
    protected static final String EXPORT_ACTION = "export";
    protected static final String TOKEN_ACTION = "action";
    /**
     * All values of this multi-valued parameter are read as flags, for example
     * ?requestParameter=download&requestParameter=formatJson turns on both of those.
     */
    protected static final String TOKEN_REQUEST_PARAMETER = "requestParameter";
    protected static final String TOKEN_NO_DEFAULT_PARAMETER = "noDefaults";
    protected static final String TOKEN_FORMAT_JSON = "formatJson";
    protected static final String TOKEN_DOWNLOAD_PARAMETER = "download";
    /**
     * When inline is true and the action returns no template, the redirect is sent in the
     * dialog-control header, with the value "redirect:" plus the target, instead of as an HTTP
     * redirect.
     */
    private static final String TOKEN_INLINE_DIALOG = "inline";
    private static final String TOKEN_DIALOG_CLOSED_HEADER = "X-Atlassian-Dialog-Control";
    private static final String TOKEN_DIALOG_CLOSED_REDIRECT = "redirect:";
    
    private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer renderer;
    private final ApplicationProperties applicationProperties;
    /**
     * Checked only in doPost, so GET requests carry no XSRF check; actions that must not run on
     * GET are marked POST through getActionRequestMethodType.
     */
    private final XsrfTokenValidator tokenValidator;
	private final XsrfTokenAccessor tokenAccessor;
    private static final long serialVersionUID = 8816564603386931929L;

	/**
     * Result types.
     */
    protected static enum ActionResultType
    {
        HTML, JSON
    }

    protected static enum ActionRequestMethodType
    {
        ALL, GET, POST
    }

    /**
     * Construct servlet.
     */
    public AbstractActionServlet(UserManager userManager, LoginUriProvider loginUriProvider,
                                    TemplateRenderer renderer,
                                    ApplicationProperties applicationProperties,
                                    XsrfTokenValidator tokenValidator, XsrfTokenAccessor tokenAccessor)
    {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.renderer = renderer;
        this.applicationProperties = applicationProperties;
        this.tokenValidator = tokenValidator;
        this.tokenAccessor = tokenAccessor;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        doService(req, resp, ActionRequestMethodType.GET);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // A failed token answers 412 before any permission or action checks run.
        if(tokenValidator.validateFormEncodedToken(req)) {
            doService(req, resp, ActionRequestMethodType.POST);
        } else {
            resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "XSRF check failed");
        }
    }

    private boolean hasValue(String[] parameterValues, String checkedValue) {
        // Exact, case-sensitive match against every value; a missing parameter gives null and so
        // false.
        return  (parameterValues != null) && (Arrays.asList(parameterValues).indexOf(checkedValue) > -1);
    }


    private void doService(HttpServletRequest req, HttpServletResponse resp, ActionRequestMethodType requestType)
                        throws ServletException, IOException
    {
        // Handle permission validation
        if (!checkPermissions(req))
        {
            redirectToLogin(req, resp);
            return;
        }

        String actionName = req.getParameter(TOKEN_ACTION);
        // StringUtils.isEmpty covers both a missing parameter (null) and an empty value.
        if(StringUtils.isEmpty(actionName))
        {
            actionName = DEFAULT_ACTION;
        }

        if(!getActionsWithDefault().contains(actionName))
        {
            resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
            return;
        }

        ActionRequestMethodType allowedRequestType = getActionRequestMethodTypeWithDefault(actionName);
        // ALL accepts either method. Otherwise the method must match, e.g. a POST-only action
        // called by GET gets 501.
        if(allowedRequestType != requestType && allowedRequestType != ActionRequestMethodType.ALL)
        {
            resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
            return;
        }

        final String[] additionalParameters = req.getParameterValues(TOKEN_REQUEST_PARAMETER);
        // With noDefaults set, addDefaultParameters is skipped for both result types.
        final boolean noDefaultParameters = hasValue(additionalParameters, TOKEN_NO_DEFAULT_PARAMETER);

        if(req.getContentType()!= null && req.getContentType().toLowerCase().indexOf("multipart/form-data") > -1)
		{
            Collection<Part> parts = req.getParts();

			if(parts != null) {
				for (Part part : parts) {
					log.error("Content part: " + part.getContentType());
					for (String headerName : part.getHeaderNames()) {
						log.error("header " + headerName + " = " + part.getHeader(headerName));
					}
					log.error("Name: " + part.getName());
					log.error("Size: " + part.getSize());
				}
			}
        }

        // Processing action
        ActionResultType resultType = getActionResultTypeWithDefault(actionName);
        switch(resultType)
        {
            case HTML:
                VelocityParameters velocityParameters = new VelocityParameters();

                if(!noDefaultParameters) {
                    addDefaultParameters(velocityParameters, req, resp);
                }

                // The returned string is the template key; null means nothing is rendered and the
                // user is redirected to getDefaultRedirect under the context path.
                String velocityKey = executeAction(actionName, req.getParameterMap(), velocityParameters);
                if (velocityKey == null)
                {
                    // The fallback is false, so without the parameter a normal 302 redirect is
                    // sent; with it, the client gets 204 and the redirect header.
                    if(ObjectUtils.booleanValue(req.getParameter(TOKEN_INLINE_DIALOG), false)) {
                        resp.addHeader(TOKEN_DIALOG_CLOSED_HEADER, TOKEN_DIALOG_CLOSED_REDIRECT + req.getContextPath() +
                                getDefaultRedirect());
                        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
                    } else {
                        resp.sendRedirect(req.getContextPath() + getDefaultRedirect());
                    }
                }
                else
                {
                    resp.setContentType("text/html;charset=utf-8");
                    // The writer is closed right after rendering, so nothing can be added to the
                    // response later.
                    renderer.render(velocityKey, velocityParameters.getParameters(), resp.getWriter());
                    resp.getWriter().close();
                }
                break;
            case JSON:
                JsonParameters jsonParameters = new JsonParameters();
                if(!noDefaultParameters) {
                    addDefaultParameters(jsonParameters, req, resp);
                }
                // For JSON actions the return value is only used as the attachment file name, and
                // only when download is requested.
                String jsonFileName = executeAction(actionName, req.getParameterMap(), jsonParameters);

                boolean saveToFile = hasValue(additionalParameters, TOKEN_DOWNLOAD_PARAMETER);
                boolean formatJson = hasValue(additionalParameters, TOKEN_FORMAT_JSON);
                if(saveToFile)
                {
                    resp.setContentType("application/octet-stream");
                    resp.setHeader("Content-Disposition", "attachment; filename=\"" + jsonFileName + "\"");
                }
                else
                {
                    resp.setContentType("application/json;charset=utf-8");
                }

                String jsonString = null;
                // Pretty-printing goes through Gson; otherwise the JSON object's own toString
                // gives the compact form.
                if(formatJson)
                {
                    Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    jsonString = gson.toJson(jsonParameters.getJsonObject());
                }
                else
                {
                    jsonString = jsonParameters.getJsonObject().toString();
                }
                resp.getWriter().write(jsonString);
                resp.getWriter().close();

                break;
            default:
                break;
        }
    }

    /**
     * Fills the output with the values ServletContextHelper provides, using this servlet's token
     * accessor and validator, application properties and default redirect.
     */
    private void addDefaultParameters(ErrorHolder output, HttpServletRequest req, HttpServletResponse resp) {
        ServletContextHelper.addDefaultParameters(tokenAccessor, tokenValidator, applicationProperties, output,
				getDefaultRedirect(), req, resp);
    }


    /**
     * Implement action mapper here.
     */
    protected abstract String executeAction(String actionName, Map<String, String[]> parameters, ErrorHolder output);

    /**
     * The default action is always HTML, whatever the subclass would say for it.
     */
    private ActionResultType getActionResultTypeWithDefault(String actionName)
    {
        if(DEFAULT_ACTION.equals(actionName))
        {
            return ActionResultType.HTML;
        }
        else
        {
            return getActionResultType(actionName);
        }
    }

    private ActionRequestMethodType getActionRequestMethodTypeWithDefault(String actionName) {
        if(DEFAULT_ACTION.equals(actionName)) {
            return ActionRequestMethodType.ALL;
        }  else {
            return getActionRequestMethodType(actionName);
        }
    }

    private List<String> getActionsWithDefault()
    {
        // Copied into a new list, so adding the default action never changes the list the subclass
        // returned.
        List<String> allActions = new ArrayList<String>(getActions());
        allActions.add(DEFAULT_ACTION);
        return allActions;
    }

    /**
     * Check if current user is allowed to view servlet.
     * By default only system administrators are allowed, plus any logged-in user
     * requesting the schema and data from the configuration admin servlet.
     * Override to implement other logic.
     *
     * @param request - http servlet request
     * @return true if allowed
     */
    protected boolean checkPermissions(HttpServletRequest request) {
        UserKey username = userManager.getRemoteUserKey();
        // A null user key fails both branches. The second branch needs an exact servlet-path match
        // and the exact action name getSchemaAndData.
        return (username != null && userManager.isSystemAdmin(username)) ||
                (username != null && request.getServletPath().equals("/plugins/servlet/d42/configurationadmin") &&
                        "getSchemaAndData".equals(request.getParameter("action")));
    }

    /**
     * Return list of supported actions
     * @return actions list
     */
    protected abstract List<String> getActions();

    /**
     * Return action result for action
     * @return ActionResultType variant
     */
    protected abstract ActionResultType getActionResultType(String actionName);

    protected abstract ActionRequestMethodType getActionRequestMethodType(String actionName);

    /**
     * Return default redirect link if servlet can't determine what to show
     */
    protected abstract String getDefaultRedirect();

    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // The full current URL is passed to the login provider, so it can return the user to the
        // same request.
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    private URI getUri(HttpServletRequest request)
    {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null)
        {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

}
