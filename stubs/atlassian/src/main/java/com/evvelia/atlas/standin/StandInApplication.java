// Stand-in for the host's application properties and login page address.
package com.evvelia.atlas.standin;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

public class StandInApplication implements ApplicationProperties, LoginUriProvider {
    private final String baseUrl;

    public StandInApplication(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    @Override
    public URI getLoginUri(URI returnUri) {
        try {
            return URI.create(baseUrl + "/login.jsp?os_destination=" + URLEncoder.encode(returnUri.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
