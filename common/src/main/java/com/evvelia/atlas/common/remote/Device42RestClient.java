/*
 * HTTP client for a remote server's REST and query endpoints, built on Apache HttpClient. The
 * constructor takes the target host from the base URL and builds one client with TLS, basic
 * credentials and a JSON Content-Type default header. It also builds a context whose auth cache
 * makes basic auth go out on the first request, and executeRequest passes that context on every
 * call. Item queries start from the type's query object, optionally add a last-updated where part
 * and an extra where part, and send the result to the query endpoint through executeQueryRequest.
 * CSV replies are parsed by Device42ResponseParser into a PartialCIList, while count queries parse
 * a bare number. Failures surface as Device42ClientException.
 */
package com.evvelia.atlas.common.remote;

import com.atlassian.extras.common.log.Logger;
import com.evvelia.atlas.common.model.core.ConfigurationItem;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.core.schema.Schema;
import com.evvelia.atlas.common.util.PartialCIList;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.net.ssl.SSLContext;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 * Client for device42 REST api
 */
public class Device42RestClient {
    /**
     * Query-parameter names and value sent to the IP-suggestion endpoint by acquireIpAddress.
     */
    private static final String SUBNET_ID_TAG = "subnet_id";
    private static final String RESERVE_IP_TAG = "reserve_ip";
    private static final String RESERVE_IP_TAG_POSITIVE = "yes";
    private static final String SUGGEST_IP_URL = "/api/1.0/suggest_ip/";
    /**
     * Connectivity probe that asks for just one device and only its id column.
     */
    private static final String TEST_CONNECTION_URL = "/api/1.0/devices/all/?include_cols=device_id&limit=1";
    private static final String QUERY_URL = "/services/data/v1.0/query/";
    public static final String D42_VERSION_URL = "/internal/ajax/get_d42_version/";

    private final HttpHost targetHost;
    private final CloseableHttpClient httpClient;
    private final HttpClientContext clientContext;
    /**
     * Page size chosen by the caller; it is only exposed through getDefaultLimit, since the query
     * methods take their limit as an argument.
     */
    private final long defaultLimit;
    private static final Logger.Log log = Logger.getInstance(Device42RestClient.class);

    /**
     * Called from the constructor, so an overriding subclass method runs before that subclass's
     * own fields are initialised.
     */
    protected CloseableHttpClient createHttpClient(String username, String password) throws Device42ClientException {
        final SSLContext sslContext = createSslContext();
        // Host names are verified against the server certificate
        final X509HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
        final SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY applies the credentials to any host and realm, and the default
        // Content-Type header goes on every request.
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
        Header header = new BasicHeader("Content-Type", "application/json");
        List<Header> headers = Arrays.asList(header);
        return HttpClients.custom()
                .setHostnameVerifier(hostnameVerifier)
                .setSSLSocketFactory(sslSocketFactory)
                .setDefaultCredentialsProvider(credentialsProvider)
                .setDefaultHeaders(headers).build();
    }

    public Device42RestClient(String baseUrl, String username, String password, long defaultLimit) throws URISyntaxException, Device42ClientException {
        URI uri = new URI(baseUrl);
        // Only host, port and scheme are kept, so any path in the base URL is dropped and requests
        // use absolute paths against this host. A URL without an explicit port gives -1, which
        // HttpHost treats as the scheme's default port.
        this.targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
        httpClient = createHttpClient(username, password);
        // Must come after targetHost is assigned, because the auth cache is keyed on targetHost.
        clientContext = createClientContext();
        this.defaultLimit = defaultLimit;
    }

    private SSLContext createSslContext() throws Device42ClientException {
        try {
            // Server certificates are validated against the default trust store
            return new SSLContextBuilder()
                    .build();
        } catch (NoSuchAlgorithmException e) {
            // Both checked exceptions are wrapped, so callers handle only Device42ClientException.
            throw new Device42ClientException("Error creating SSL context. No such algorithm.", e);
        } catch (KeyManagementException e) {
            throw new Device42ClientException("Error creating SSL context. Key manager exception.", e);
        }
    }

    private HttpClientContext createClientContext() {
        // This mechanism is used to inject basic auth credentials to the context so they are put to request
        // even if it is first one, not a response to an unauthorized request
        AuthCache authCache = new BasicAuthCache();
        BasicScheme basicAuth = new BasicScheme();
        // Keyed on targetHost alone, so only that host gets credentials on the first request.
        authCache.put(targetHost, basicAuth);
        // Add AuthCache to the execution context
        HttpClientContext clientContext = HttpClientContext.create();
        clientContext.setAuthCache(authCache);
        return clientContext;
    }

    /**
     * The header flag controls whether the server includes a CSV header row. get and getSingle ask
     * for it; getAmount does not, so that its reply body can be read as a single number.
     */
    private String executeQueryRequest(String query, boolean addHeader) throws Device42ClientException {
        // The query travels as a URL parameter of a GET, and RequestBuilder encodes it.
        RequestBuilder requestBuilder = RequestBuilder.get().setUri(QUERY_URL)
                .addHeader(new BasicHeader("Content-Type", "application/json"))
                .addParameter("header", addHeader ? "yes" : "no")
                .addParameter("query", query);
        return executeRequest(requestBuilder);
    }

    public long getAmount(ConfigurationItemType type) throws Device42ClientException {
        return getAmount(type, null);
    }

    /**
     * Throws before any request when the type is not collectable or its query is missing or has
     * errors. A last-updated filter is added only when both the type supports it and a date is
     * given.
     */
    public long getAmount(ConfigurationItemType type, Date updatedAfter) throws Device42ClientException {
        ConfigurationItemType.DOQLQuery query = type.getQuery();
        if (!type.isCollectable() || (query == null) || query.hasErrors()) {
            throw new Device42ClientException("Cannot count amount of CIs, query contains errors or uncollectable");
        }
        try {
            String lastUpdatedWhere = null;
            if (type.hasLastUpdated() && (updatedAfter != null)) {
                lastUpdatedWhere = type.getLastUpdatedWherePart(updatedAfter);
            }
            String queryString = query.getCountRequest(lastUpdatedWhere);
            String queryResult = executeQueryRequest(queryString, false);
            // trim removes surrounding whitespace, so "42\n" gives 42. A non-numeric reply makes
            // parseLong throw, and the catch below wraps that.
            return Long.parseLong(queryResult.trim());
        } catch (Exception e) {
            throw new Device42ClientException("Cannot count amount of CIs", e);
        }
    }

    public PartialCIList get(Schema schema, ConfigurationItemType type, long limit, long offset, Date updatedAfter) throws Device42ClientException {
        return get(schema, type, limit, offset, updatedAfter, null);
    }

    /**
     * A non-collectable type yields null, not an empty list.
     */
    public PartialCIList get(Schema schema, ConfigurationItemType type, long limit, long offset, Date updatedAfter, String additionalWhere) throws Device42ClientException {
        if (!type.isCollectable()) {
            return null;
        }
        try {

            ConfigurationItemType.DOQLQuery query = type.getQuery();
            if (query.hasErrors()) {
                throw new Device42ClientException("Query contains errors");
            }
            String lastUpdatedWhere = null;
            if (type.hasLastUpdated() && (updatedAfter != null)) {
                lastUpdatedWhere = type.getLastUpdatedWherePart(updatedAfter);
            }
            if (additionalWhere != null) {
                // The variable now holds the combined where part, which getRequest receives
                // together with limit and offset.
                lastUpdatedWhere = ConfigurationItemType.DOQLQuery.andWhere(lastUpdatedWhere, additionalWhere);
            }
            String queryString = query.getRequest(lastUpdatedWhere, limit, offset);
            log.debug("Executing query: " + queryString);
            String queryResult = executeQueryRequest(queryString, true);
            CSVParser csvParser = CSVParser.parse(queryResult, CSVFormat.DEFAULT);
            Device42ResponseParser parser = new Device42ResponseParser(schema);
            return parser.parseList(type.getKey(), csvParser);
        } catch (Exception e) {
            log.error("Error getting csv response: ", e);
            throw new Device42ClientException("Error getting csv response: " + e.getMessage(), e);
        }
    }

    public ConfigurationItem getSingle(Schema schema, @Nonnull ConfigurationItemType type, String id) throws Device42ClientException {
        if (!type.isCollectable()) {
            return null;
        }
        try {
            ConfigurationItemType.DOQLQuery query = type.getQuery();
            if (query.hasErrors()) {
                throw new Device42ClientException("Query contains errors");
            }
            // The where part selecting one item by id; a null result is reported as a query error.
            String singleWherePart = type.getSingleItemWherePart(id);
            if (singleWherePart == null) {
                throw new Device42ClientException("Query contains errors, no single where part");
            }
            // With limit 1 and offset 0 only the first matching row is fetched; null is returned
            // when nothing matches.
            String queryResult = executeQueryRequest(query.getRequest(singleWherePart, 1, 0), true);
            CSVParser csvParser = CSVParser.parse(queryResult, CSVFormat.DEFAULT);
            Device42ResponseParser parser = new Device42ResponseParser(schema);
            PartialCIList result = parser.parseList(type.getKey(), csvParser);
            if (result.size() > 0) {
                return result.get(0);
            } else {
                return null;
            }
        } catch (Exception e) {
            log.error("Error getting csv response: ", e);
            throw new Device42ClientException("Error getting csv response: " + e.getMessage(), e);
        }
    }

    public void checkConnectivity() throws Device42ClientException {
        // Succeeds only on a 2xx reply; the body is discarded.
        RequestBuilder requestBuilder = RequestBuilder.get().setUri(TEST_CONNECTION_URL);
        executeRequest(requestBuilder);
    }

    public String executeRequest(RequestBuilder requestBuilder) throws Device42ClientException {
        try {
            log.debug("Request starts");
            // Passing clientContext here is what makes the cached BasicScheme send credentials on
            // the very first request.
            CloseableHttpResponse httpResponse = httpClient.execute(targetHost, requestBuilder.build(), clientContext);
            log.debug("Request finishes, parse starts");
            StatusLine statusLine = httpResponse.getStatusLine();
            try {
                // The entity is read completely before the status check so that an error body can
                // be parsed. A 2xx reply returns the body as is.
                String result = EntityUtils.toString(httpResponse.getEntity());
                log.debug("Parse finished");
                if (statusLine.getStatusCode() < 200 || statusLine.getStatusCode() >= 300) {
                    // For a non-2xx reply the body is parsed as JSON to extract the server's
                    // message. A body that is not JSON throws, the generic catch below takes it,
                    // and only the status line is reported.
                    JsonElement jsonElement = new JsonParser().parse(result);
                    String errorMessage = Device42ResponseParser.parseError(jsonElement);
                    throw new Device42ClientException("Device42 server returned " + statusLine.getStatusCode() + " - " + statusLine.getReasonPhrase() + " and responded with error: " + errorMessage);
                }
                return result;
            } catch (Device42ClientException ex) {
                // Rethrown unchanged so the generic catch below does not wrap the specific message
                // again.
                throw ex;
            } catch (Exception ex) {
                throw new Device42ClientException("Unexpected response from Device42 server: " + statusLine.getStatusCode() + ": " + statusLine.getReasonPhrase(), ex);
            } finally {
                // The response is closed on every path after the body has been consumed.
                httpResponse.close();
            }
        } catch (Device42ClientException ex) {
            throw ex;
        } catch (IOException ex) {
            // IOException from execute or close is reported as a failed REST call; other
            // unexpected exceptions get a generic message.
            throw new Device42ClientException("Error to call REST API " + ex.getMessage(), ex);
        } catch (Exception ex) {
            throw new Device42ClientException("Other error " + ex.getMessage(), ex);
        }
    }

    /**
     * Reserves next IP address from a pool of given subnet. Subnet is given by ID.
     * @param subnetId id of the subnet
     * @return Next free IP from the given pool - as string. It is reserved immediately for given subnet
     * @throws Device42ClientException
     */
    public String acquireIpAddress(String subnetId) throws Device42ClientException {
        // Because of the reserve flag, this GET does more than read: the server reserves the
        // suggested address for the subnet.
        RequestBuilder requestBuilder = RequestBuilder.get().setUri(SUGGEST_IP_URL);
        requestBuilder.addParameter(SUBNET_ID_TAG, subnetId);
        requestBuilder.addParameter(RESERVE_IP_TAG, RESERVE_IP_TAG_POSITIVE);
        String requestResult = executeRequest(requestBuilder);
        try {
            // Only JSON parse errors are handled here; HTTP errors already come from
            // executeRequest.
            JsonElement jsonElement = new JsonParser().parse(requestResult);
            return Device42ResponseParser.parseIpRequest(jsonElement);
        } catch (Exception ex) {
            throw new Device42ClientException("Error parsing json response " + ex.getMessage(), ex);
        }
    }

    public long getDefaultLimit() {
        return defaultLimit;
    }
}
