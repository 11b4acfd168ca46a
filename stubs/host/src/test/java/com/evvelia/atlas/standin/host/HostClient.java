/*
 * Each request opens its own HttpURLConnection and comes back as an Answer with the status, the
 * UTF-8 body and the Location header; cookies are kept between calls, and post first views a page
 * when no XSRF cookie is held yet.
 */
package com.evvelia.atlas.standin.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A browser of the stand-in hosts for the tests: one user's basic auth and cookies, and the XSRF
 * token the host gave in its cookie.
 */
public class HostClient {
    public static final class Answer {
        public final int status;
        public final String body;
        public final String location;

        Answer(int status, String body, String location) {
            this.status = status;
            this.body = body;
            this.location = location;
        }
    }

    private final String baseUrl;
    private final String user;
    private final CookieManager cookies = new CookieManager();
    /** Sent as the Referer header when set. */
    public String referer;

    public HostClient(String baseUrl, String user) {
        this.baseUrl = baseUrl;
        this.user = user;
    }

    /** The token of the host's XSRF cookie; a first page view makes the host set it. */
    public String xsrfToken() {
        if (cookieToken() == null) {
            get("/plugins/servlet/d42/configurationadmin");
        }
        return cookieToken();
    }

    private String cookieToken() {
        for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
            if (cookie.getName().equals("atlassian.xsrf.token")) {
                return cookie.getValue();
            }
        }
        return null;
    }

    public Answer get(String path) {
        return send("GET", path, null, null);
    }

    /** Posts the name/value pairs form-encoded, with the XSRF token unless withToken is false. */
    public Answer post(String path, boolean withToken, String... namesAndValues) {
        StringBuilder form = new StringBuilder(withToken ? "atl_token=" + xsrfToken() : "");
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(namesAndValues[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return send("POST", path, "application/x-www-form-urlencoded", form.toString());
    }

    public Answer send(String method, String path, String contentType, String body) {
        try {
            URI uri = URI.create(baseUrl + path);
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            // Unlike a browser, the client does not follow redirects, so tests see the 302 status
            // and its Location header themselves.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            if (user != null) {
                // Credentials go with every request, with the password equal to the user name,
                // instead of waiting for a challenge as a browser does.
                connection.setRequestProperty("Authorization", "Basic "
                        + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
            }
            // HttpURLConnection consults only the JVM-wide default CookieHandler, so this client's
            // own CookieManager is read into a Cookie header by hand here and fed the response
            // headers after the call.
            connection.setRequestProperty("Cookie", cookieHeader(uri));
            if (referer != null) {
                connection.setRequestProperty("Referer", referer);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            cookies.put(uri, connection.getHeaderFields());
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    content.write(buffer, 0, read);
                }
                in.close();
            }
            return new Answer(status, new String(content.toByteArray(), StandardCharsets.UTF_8), connection.getHeaderField("Location"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private String cookieHeader(URI uri) {
        StringBuilder header = new StringBuilder();
        for (HttpCookie cookie : cookies.getCookieStore().get(uri)) {
            header.append(header.length() > 0 ? "; " : "").append(cookie.getName()).append('=').append(cookie.getValue());
        }
        return header.toString();
    }
}
