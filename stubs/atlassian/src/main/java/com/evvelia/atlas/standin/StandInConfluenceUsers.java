// Stand-in for the Confluence host's current user and permissions: the user of the running request.
package com.evvelia.atlas.standin;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * As a filter after StandInAuthentication it makes the request's user Confluence's current user.
 * The system administrator "admin" is also the only Confluence administrator.
 */
public class StandInConfluenceUsers implements Filter, PermissionManager {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        final String user = StandInAuthentication.getCurrentUser();
        AuthenticatedUserThreadLocal.set(user == null ? null : new ConfluenceUser() {
            public String getKey() {
                return user;
            }
        });
        try {
            chain.doFilter(request, response);
        } finally {
            AuthenticatedUserThreadLocal.set(null);
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public boolean isSystemAdministrator(ConfluenceUser user) {
        return user != null && StandInAuthentication.isSystemAdmin(user.getKey());
    }

    @Override
    public boolean isConfluenceAdministrator(ConfluenceUser user) {
        return isSystemAdministrator(user);
    }
}
