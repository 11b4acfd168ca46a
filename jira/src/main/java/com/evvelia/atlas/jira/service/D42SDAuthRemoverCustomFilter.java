/*
 * Servlet filter that, for HTTP requests, removes the logged-in user from the Jira authentication
 * context for the rest of the chain and passes that user's key on as the D42UserName request
 * attribute. D42JiraRestService reads that attribute to decide whether a caller is authorized.
 */
package com.evvelia.atlas.jira.service;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class D42SDAuthRemoverCustomFilter implements Filter {
    public final static String D42_USER_NAME = "D42UserName";
    private final JiraAuthenticationContext authContext;

    public D42SDAuthRemoverCustomFilter(JiraAuthenticationContext authContext) {
        this.authContext = authContext;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (request instanceof HttpServletRequest) {
            ApplicationUser user = authContext.getUser();
            // The user is read before clearing, so downstream code sees no logged-in user and must
            // use the request attribute instead.
            authContext.clearLoggedInUser();
            // expose the current user's key to the downstream handlers
            if (user != null) {
                request.setAttribute(D42_USER_NAME, user.getKey());
            }
            try {
                // The finally block puts the user back even if the chain throws. An anonymous
                // request sets no attribute and has nothing to restore.
                chain.doFilter(request, response);
            } finally {
                // restore the logged-in user once the chain has finished
                if (user != null) {
                    authContext.setLoggedInUser(user);
                }
            }
        }
    }

    @Override
    public void destroy() {

    }
}
