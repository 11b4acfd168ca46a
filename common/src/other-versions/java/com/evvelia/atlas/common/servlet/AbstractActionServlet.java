/*
 * Routes each servlet request to a named action that a subclass implements, then writes the result
 * as a rendered template or as JSON. doGet and doPost both lead into doService, and POST must
 * first pass a form-encoded XSRF token check. doService checks permissions and resolves the action
 * name, answering 501 when the action is unknown or the HTTP method is not allowed for it. It then
 * fills a parameter holder with defaults unless the client asks it not to, runs executeAction and
 * writes the output. Subclasses supply the action list, the result type and allowed method for
 * each action, and the default redirect path.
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

public abstract class AbstractActionServlet extends HttpServlet {

	private static final Logger.Log log = Logger.getInstance(AbstractActionServlet.class);

	/**
	 * The default action is added to every subclass's action list, renders as HTML and accepts any
	 * method, so subclasses never need to declare it.
	 */
	protected static final String DEFAULT_ACTION = "default";
	protected static final String EXPORT_ACTION = "export";
	protected static final String TOKEN_ACTION = "action";
	/**
	 * This parameter may repeat, and each value acts as a flag (noDefaults, formatJson, download)
	 * that hasValue looks for.
	 */
	protected static final String TOKEN_REQUEST_PARAMETER = "requestParameter";
	protected static final String TOKEN_NO_DEFAULT_PARAMETER = "noDefaults";
	protected static final String TOKEN_FORMAT_JSON = "formatJson";
	protected static final String TOKEN_DOWNLOAD_PARAMETER = "download";

	private static final String TOKEN_INLINE_DIALOG = "inline";

	/**
	 * When an inline dialog action ends without a template, this header carries "redirect:" plus
	 * the target path, sent with status 204 instead of an HTTP redirect.
	 */
	private static final String TOKEN_DIALOG_CLOSED_HEADER = "X-Atlassian-Dialog-Control";
	private static final String TOKEN_DIALOG_CLOSED_REDIRECT = "redirect:";

	/**
	 * For HTML the action returns a template key to render. For JSON the body comes from the
	 * filled JsonParameters.
	 */
	protected enum ActionResultType {
		HTML,
		JSON
	}

	/**
	 * ALL accepts both GET and POST.
	 */
	protected enum ActionRequestMethodType {
		ALL,
		GET,
		POST
	}

	private final UserManager userManager;

	private final LoginUriProvider loginUriProvider;

	private final TemplateRenderer renderer;

	private final ApplicationProperties applicationProperties;

	private final XsrfTokenValidator tokenValidator;
	private final XsrfTokenAccessor tokenAccessor;

	private static final long serialVersionUID = 8816564603386931929L;

	public AbstractActionServlet(final UserManager userManager, final LoginUriProvider loginUriProvider,
			final TemplateRenderer renderer, final ApplicationProperties applicationProperties,
			final XsrfTokenValidator tokenValidator, final XsrfTokenAccessor tokenAccessor) {
		this.userManager = userManager;
		this.loginUriProvider = loginUriProvider;
		this.renderer = renderer;
		this.applicationProperties = applicationProperties;
		this.tokenValidator = tokenValidator;
		this.tokenAccessor = tokenAccessor;
	}

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		doService(req, resp, ActionRequestMethodType.GET);
	}

	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		// The action never runs when the token check fails, and the client gets 412.
		if (tokenValidator.validateFormEncodedToken(req)) {
			doService(req, resp, ActionRequestMethodType.POST);
		} else {
			resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "XSRF check failed");
		}
	}

	/**
	 * Looks for an exact, case-sensitive value. A missing parameter gives a null array, so the
	 * result is false.
	 */
	private boolean hasValue(final String[] parameterValues, final String checkedValue) {
		return parameterValues != null && Arrays.asList(parameterValues).indexOf(checkedValue) > -1;
	}

	private void doService(final HttpServletRequest req, final HttpServletResponse resp,
			final ActionRequestMethodType requestType) throws ServletException, IOException {
		if (!checkPermissions(req)) {
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}

		String actionName = req.getParameter(TOKEN_ACTION);

		// Both a missing and an empty "action" parameter select the default action.
		if (StringUtils.isEmpty(actionName)) {
			actionName = DEFAULT_ACTION;
		}

		if (!getActionsWithDefault().contains(actionName)) {
			resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
			return;
		}

		final ActionRequestMethodType allowedRequestType = getActionRequestMethodTypeWithDefault(actionName);
		// A method mismatch also answers 501. For example, an action declared POST that is
		// requested with GET is refused.
		if (allowedRequestType != requestType && allowedRequestType != ActionRequestMethodType.ALL) {
			resp.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
			return;
		}

		final String[] additionalParameters = req.getParameterValues(TOKEN_REQUEST_PARAMETER);
		final boolean noDefaultParameters = hasValue(additionalParameters, TOKEN_NO_DEFAULT_PARAMETER);

		// Each part of a multipart body is only written to the log. The action receives just
		// getParameterMap(), not the parts.
		if (req.getContentType() != null && req.getContentType().toLowerCase().indexOf("multipart/form-data") > -1) {

			final Collection<Part> parts = req.getParts();
			if (parts != null) {
				for (final Part part : parts) {
					log.error("Content part: " + part.getContentType());
					for (final String headerName : part.getHeaderNames()) {
						log.error("header " + headerName + " = " + part.getHeader(headerName));
					}
					log.error("Name: " + part.getName());
					log.error("Size: " + part.getSize());

				}
			}

		}

		final ActionResultType resultType = getActionResultTypeWithDefault(actionName);
		switch (resultType) {
			case HTML: {
				final VelocityParameters velocityParameters = new VelocityParameters();
				if (!noDefaultParameters) {
					addDefaultParameters(velocityParameters, req, resp);
				}

				final String velocityKey = executeAction(actionName, req.getParameterMap(), velocityParameters);
				// A null template key means the action wants the default page. The "inline"
				// parameter defaults to false when it is absent or cannot be read as a boolean.
				if (velocityKey == null) { // redirect to default action
					if (ObjectUtils.booleanValue(req.getParameter(TOKEN_INLINE_DIALOG), false)) {
						resp.addHeader(TOKEN_DIALOG_CLOSED_HEADER,
								TOKEN_DIALOG_CLOSED_REDIRECT + req.getContextPath() + getDefaultRedirect());
						resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
					} else {
						resp.sendRedirect(req.getContextPath() + getDefaultRedirect());
					}
				} else {
					resp.setContentType("text/html;charset=utf-8");
					renderer.render(velocityKey, velocityParameters.getParameters(), resp.getWriter());
					resp.getWriter().close();
				}
				break;
			}
			case JSON: {
				final JsonParameters jsonParameters = new JsonParameters();
				if (!noDefaultParameters) {
					addDefaultParameters(jsonParameters, req, resp);
				}

				// For JSON actions the returned string is used only as the download file name, and
				// it is ignored unless the download flag is set.
				final String jsonFileName = executeAction(actionName, req.getParameterMap(), jsonParameters);

				final boolean saveToFile = hasValue(additionalParameters, TOKEN_DOWNLOAD_PARAMETER);
				final boolean formatJson = hasValue(additionalParameters, TOKEN_FORMAT_JSON);
				if (saveToFile) {
					// The octet-stream type together with the attachment disposition makes the
					// browser save the JSON instead of showing it.
					resp.setContentType("application/octet-stream");
					resp.setHeader("Content-Disposition", "attachment; filename=\"" + jsonFileName + "\"");
				} else {
					resp.setContentType("application/json;charset=utf-8");
				}

				String jsonString = null;
				// The formatJson flag selects pretty printing through a fresh Gson. Without it the
				// object's compact toString form is written.
				if (formatJson) {
					final Gson gson = new GsonBuilder().setPrettyPrinting().create();
					jsonString = gson.toJson(jsonParameters.getJsonObject());
				} else {
					jsonString = jsonParameters.getJsonObject().toString();
				}
				resp.getWriter().write(jsonString);
				resp.getWriter().close();

				break;
			}
		}

	}

	/**
	 * Both holder types are ErrorHolders, so one helper fills either. It receives the token
	 * services, the application properties and the subclass's default redirect.
	 */
	private void addDefaultParameters(final ErrorHolder output, final HttpServletRequest req,
			final HttpServletResponse resp) {
		ServletContextHelper.addDefaultParameters(tokenAccessor, tokenValidator, applicationProperties,
				output, getDefaultRedirect(), req, resp);
	}

	protected abstract String executeAction(String actionName, Map<String, String[]> parameterMap,
			ErrorHolder parameters);

	/**
	 * The default action renders as HTML whatever the subclass would answer for it.
	 */
	private ActionResultType getActionResultTypeWithDefault(final String actionName) {

		if (DEFAULT_ACTION.equals(actionName)) {
			return ActionResultType.HTML;
		} else {
			return getActionResultType(actionName);
		}
	}

	private ActionRequestMethodType getActionRequestMethodTypeWithDefault(final String actionName) {

		if (DEFAULT_ACTION.equals(actionName)) {
			return ActionRequestMethodType.ALL;
		} else {
			return getActionRequestMethodType(actionName);
		}
	}

	/**
	 * Copies the subclass's list before adding the default action, so the list that getActions
	 * returns is not modified.
	 */
	private List<String> getActionsWithDefault() {
		final List<String> allActions = new ArrayList<String>(getActions());
		allActions.add(DEFAULT_ACTION);
		return allActions;
	}

	/**
	 * System admins may run any action. Any other logged-in user may run only getSchemaAndData on
	 * the configurationadmin servlet path, or getFieldFilter, saveConfig and resetConfig on the
	 * filteradmin path. The servlet path must match exactly. Requests with no user key are always
	 * refused, and doService then answers 401.
	 */
	protected boolean checkPermissions(final HttpServletRequest request) {
		final UserKey userKey = userManager.getRemoteUserKey();
		return userKey != null && userManager.isSystemAdmin(userKey)
				||
				userKey != null
						&& request.getParameter(TOKEN_ACTION) != null
						&& request.getServletPath().equals("/plugins/servlet/d42/configurationadmin")
						&& request.getParameter(TOKEN_ACTION).equals("getSchemaAndData")
				||
				userKey != null
						&& request.getParameter(TOKEN_ACTION) != null
						&& request.getServletPath().equals("/plugins/servlet/d42/filteradmin")
						&& (request.getParameter(TOKEN_ACTION).equals("getFieldFilter")
								|| request.getParameter(TOKEN_ACTION).equals("saveConfig") || request.getParameter(
								TOKEN_ACTION)
								.equals("resetConfig"));
	}

	protected abstract List<String> getActions();

	protected abstract ActionResultType getActionResultType(String actionName);

	protected abstract ActionRequestMethodType getActionRequestMethodType(String actionName);

	protected abstract String getDefaultRedirect();

	private void redirectToLogin(final HttpServletRequest request, final HttpServletResponse response)
			throws IOException {
		response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
	}

	/**
	 * Rebuilds the full request URL, adding "?" and the query string when one is present. For
	 * example, /admin with a=1 becomes /admin?a=1. Malformed input makes URI.create throw
	 * IllegalArgumentException.
	 */
	private URI getUri(final HttpServletRequest request) {
		final StringBuffer builder = request.getRequestURL();
		if (request.getQueryString() != null) {
			builder.append("?");
			builder.append(request.getQueryString());
		}
		return URI.create(builder.toString());
	}

}
