/*
 * Adds four values under fixed keys to an ErrorHolder, which every admin page needs for its forms:
 * the XSRF token, the name of the form field that carries it, the application's base URL, and the
 * full URL that the page's forms post to.
 */
package com.evvelia.atlas.common.servlet;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import com.evvelia.atlas.common.model.serialization.ErrorHolder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The parameters every admin page needs: the XSRF token and the name of its form field, the
 * application's base URL and the address the page's forms post to.
 */
public final class ServletContextHelper {
    public static final String TOKEN_XSRF_TOKEN = "xsrfToken";
    public static final String TOKEN_XSRF_TOKEN_NAME = "xsrfTokenName";
    public static final String TOKEN_APPLICATION_BASE_URL = "applicationBaseUrl";
    public static final String TOKEN_SERVLET_URL = "servletUrl";

    /**
     * Only static use is meant, so no instance is ever created.
     */
    private ServletContextHelper() {
    }

    public static void addDefaultParameters(XsrfTokenAccessor tokenAccessor, XsrfTokenValidator tokenValidator,
                                            ApplicationProperties applicationProperties, ErrorHolder output, String redirect,
                                            HttpServletRequest request, HttpServletResponse response) {
        // Passing true asks the accessor to create a token when the request has none, so the form
        // always gets one.
        output.addParameter(TOKEN_XSRF_TOKEN, tokenAccessor.getXsrfToken(request, response, true));
        output.addParameter(TOKEN_XSRF_TOKEN_NAME, tokenValidator.getXsrfParameterName());
        output.addParameter(TOKEN_APPLICATION_BASE_URL, applicationProperties.getBaseUrl());
        // The redirect is appended with no separator, so it must start with "/"; PATH gives the
        // base URL followed directly by /plugins/servlet/d42/filteradmin.
        output.addParameter(TOKEN_SERVLET_URL, applicationProperties.getBaseUrl() + redirect);
    }
}
