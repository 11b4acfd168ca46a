// Stand-in for the host's login: the users "admin" (system administrator) and "user", by HTTP basic auth.
package com.evvelia.atlas.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A request without credentials is anonymous; wrong credentials are refused with 401. Each user's
 * password is its name. The user of the running request is kept per thread.
 */
public class StandInAuthentication implements Filter {
    public static final String ADMIN = "admin";
    public static final String USER = "user";
    private static final ThreadLocal<String> CURRENT_USER = new ThreadLocal<String>();

    public static String getCurrentUser() {
        return CURRENT_USER.get();
    }

    public static void setCurrentUser(String user) {
        CURRENT_USER.set(user);
    }

    public static boolean isSystemAdmin(String user) {
        return ADMIN.equals(user);
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        String header = ((HttpServletRequest) request).getHeader("Authorization");
        String user = null;
        if (header != null) {
            String[] credentials = header.startsWith("Basic ")
                    ? new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)
                    : new String[0];
            if (credentials.length != 2 || !(ADMIN.equals(credentials[0]) || USER.equals(credentials[0]))
                    || !credentials[0].equals(credentials[1])) {
                ((HttpServletResponse) response).setHeader("WWW-Authenticate", "Basic realm=\"host\"");
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            user = credentials[0];
        }
        CURRENT_USER.set(user);
        try {
            chain.doFilter(request, response);
        } finally {
            CURRENT_USER.remove();
        }
    }

    @Override
    public void destroy() {
    }
}
