// Stand-in for the host's XSRF protection: a random token in a cookie, sent back with each form.
package com.evvelia.atlas.standin;

import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;

import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StandInXsrf implements XsrfTokenAccessor, XsrfTokenValidator {
    public static final String PARAMETER = "atl_token";
    private static final String COOKIE = "atlassian.xsrf.token";

    private static String cookieToken(HttpServletRequest request) {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (COOKIE.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    @Override
    public String getXsrfToken(HttpServletRequest request, HttpServletResponse response, boolean create) {
        String token = cookieToken(request);
        if (token == null && create) {
            token = UUID.randomUUID().toString();
            Cookie cookie = new Cookie(COOKIE, token);
            cookie.setPath("/");
            response.addCookie(cookie);
        }
        return token;
    }

    @Override
    public boolean validateFormEncodedToken(HttpServletRequest request) {
        String token = cookieToken(request);
        return token != null && token.equals(request.getParameter(PARAMETER));
    }

    @Override
    public String getXsrfParameterName() {
        return PARAMETER;
    }
}
