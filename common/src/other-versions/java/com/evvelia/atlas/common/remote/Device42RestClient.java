/*
 * Talks to a Device42 server with preemptive basic authentication and turns its replies into model
 * data. The constructor fixes the target host and builds one HTTP client and one client context,
 * which every request then shares through executeRequest. Item reads build a DOQL query from the
 * ConfigurationItemType, send it to the query service and pass the CSV body to
 * Device42ResponseParser; the connectivity check and IP reservation use other API paths.
 * executeRequest returns the body of a 2xx reply and turns any other status, I/O error or
 * unreadable reply into Device42ClientException.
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
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.net.ssl.HostnameVerifier;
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
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

public class Device42RestClient {

    private static final String SUBNET_ID_TAG = "subnet_id";
    private static final String RESERVE_IP_TAG = "reserve_ip";
    private static final String RESERVE_IP_TAG_POSITIVE = "yes";
    /**
     * Called with subnet_id and reserve_ip=yes, so the server both suggests and reserves an
     * address.
     */
    private static final String SUGGEST_IP_URL = "/api/1.0/suggest_ip/";
    /**
     * Asks for at most one device id, keeping the connectivity reply small.
     */
    private static final String TEST_CONNECTION_URL = "/api/1.0/devices/all/?include_cols=device_id&limit=1";

    /**
     * DOQL query service; its body is CSV for item queries and a bare number for count queries.
     */
    private static final String QUERY_URL = "/services/data/v1.0/query/";
    public static final String D42_VERSION_URL = "/internal/ajax/get_d42_version/";

    /**
     * Only scheme, host and port of the base URL are kept; any path in it is dropped, and the
     * request URIs below are absolute paths on this host.
     */
    private final HttpHost targetHost;
    private final CloseableHttpClient httpClient;
    /**
     * Shared by every request; its auth cache makes the basic credentials go out on the first
     * request without waiting for a challenge.
     */
    private final HttpClientContext clientContext;
    private final long defaultLimit;

    private static final Logger.Log log = Logger.getInstance(Device42RestClient.class);

    /**
     * Trusts the JVM's default certificate store, checks host names, offers the given credentials
     * for any host and realm, and adds a JSON Content-Type header to every request. Being
     * protected it can be overridden, but it runs from the constructor, before a subclass's own
     * fields are set.
     */
    protected CloseableHttpClient createHttpClient(String username, String password) throws Device42ClientException {
        SSLContext sslContext = createSslContext();
        HostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();
        SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
        Header header = new BasicHeader("Content-Type", "application/json");
        List<Header> headers = Arrays.asList(header);
        return HttpClients.custom()
                .setSSLHostnameVerifier(hostnameVerifier).setSSLSocketFactory(sslSocketFactory)
                .setDefaultCredentialsProvider(credentialsProvider)
                .setDefaultHeaders(headers)
                .build();
    }

    /**
     * A base URL without a port gives -1, which HttpHost takes as the scheme's default port.
     * targetHost must be assigned before createClientContext, which keys its auth cache on it.
     */
    public Device42RestClient(String baseUrl, String username, String password, long defaultLimit) throws URISyntaxException, Device42ClientException {
        URI uri = new URI(baseUrl);
        targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());

        httpClient = createHttpClient(username, password);
        clientContext = createClientContext();
        this.defaultLimit = defaultLimit;
    }

    private SSLContext createSslContext() throws Device42ClientException {
        try {
            // A null KeyStore makes the builder fall back to the JVM's default trust managers; no
            // client key material is loaded.
            return new SSLContextBuilder().loadTrustMaterial((KeyStore) null, null).build();
        } catch (NoSuchAlgorithmException e) {
            throw new Device42ClientException("Error creating SSL context. No such algorithm.", e);
        } catch (KeyManagementException e) {
            throw new Device42ClientException("Error creating SSL context. Key manager exception.", e);
        } catch (KeyStoreException e) {
            throw new Device42ClientException("Error creating SSL context. Keystore exception.", e);
        }
    }


    private HttpClientContext createClientContext() {
        AuthCache authCache = new BasicAuthCache();
        // Registering a BasicScheme for targetHost is what makes authentication preemptive.
        authCache.put(targetHost, new BasicScheme());
        HttpClientContext clientContext = HttpClientContext.create();
        clientContext.setAuthCache(authCache);
        return clientContext;
    }

    /**
     * @param addHeaders whether the response should contain the csv header row
     * @param query      the DOQL query to execute
     * @return the server response body if the query was executed successfully
     * @throws Device42ClientException
     */
    private String executeQueryRequest(String query, boolean addHeaders) throws Device42ClientException {
        // header=yes is needed whenever the body goes to parseList, which discards the first CSV
        // record.
        RequestBuilder requestBuilder = RequestBuilder.get()
                .setUri(QUERY_URL)
                .addHeader(new BasicHeader("Content-Type", "application/json"))
                .addParameter("header", addHeaders ? "yes" : "no")
                .addParameter("query", query);
        return executeRequest(requestBuilder);
    }


    /**
     * Counts every item of the type, with no last-updated filter.
     */
    public long getAmount(ConfigurationItemType type) throws Device42ClientException {
        return getAmount(type, null);
    }

    /**
     * Filters to items updated after updatedAfter only when the type has a last-updated column and
     * a date is given; otherwise the date is ignored. The count query is sent without a header, so
     * the body must be a single number, trimmed first, e.g. "42\n" gives 42. The precondition
     * exception is thrown as is, while any later failure, including a server error, is wrapped
     * with its cause.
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

            return Long.parseLong(queryResult.trim());
        } catch (Exception e) {
            throw new Device42ClientException("Cannot count amount of CIs", e);
        }
    }


    /**
     * Same as the six-argument get with no extra filter.
     */
    public PartialCIList get(Schema schema, ConfigurationItemType type, long limit, long offset, Date updatedAfter) throws Device42ClientException {
        return get(schema, type, limit, offset, updatedAfter, null);
    }

    /**
     * Fetches one page: limit and offset go into the DOQL request, and the optional filters are
     * joined with andWhere, so either may be absent. An uncollectable type returns null rather
     * than throwing. Every failure inside, including the query-errors check, is logged and
     * rewrapped with the inner message appended, e.g. "Error getting csv response: Query contains
     * errors".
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

            //handle last updated property
            String lastUpdatedWhere = null;
            if (type.hasLastUpdated() && (updatedAfter != null)) {
                lastUpdatedWhere = type.getLastUpdatedWherePart(updatedAfter);
            }
            if (additionalWhere != null) {
                // andWhere receives the last-updated part even when it is null, as when no date
                // was passed.
                lastUpdatedWhere = ConfigurationItemType.DOQLQuery.andWhere(lastUpdatedWhere, additionalWhere);
            }
            String queryString = query.getRequest(lastUpdatedWhere, limit, offset);
            log.debug("Executing query: " + queryString);
            String queryResult = executeQueryRequest(queryString, true);

            // The whole body is held in memory and parsed with the default comma-separated,
            // double-quoted CSV format.
            CSVParser csvParser = CSVParser.parse(queryResult, CSVFormat.DEFAULT);

            // A new parser per call, bound to the caller's schema rather than to anything in this
            // client.
            Device42ResponseParser parser = new Device42ResponseParser(schema);
            return parser.parseList(type.getKey(), csvParser);
        } catch (Exception e) {
            log.error("Error getting csv response: ", e);
            throw new Device42ClientException("Error getting csv response: " + e.getMessage(), e);
        }

    }

    /**
     * Method returns single ConfigurationItem
     *
     * @param schema current schema
     * @param type   ConfigurationItemType
     * @param id     identifier of the item
     * @return mapped ConfigurationItem
     * @throws Device42ClientException
     */
    public ConfigurationItem getSingle(Schema schema, @Nonnull ConfigurationItemType type, String id) throws Device42ClientException {
        if (!type.isCollectable()) {
            return null;
        }

        try {
            ConfigurationItemType.DOQLQuery query = type.getQuery();

            if (query.hasErrors()) {
                throw new Device42ClientException("Query contains errors");
            }

            // The type builds a where clause selecting this id; null means it cannot select a
            // single item and is treated as an error.
            String singleWherePart = type.getSingleItemWherePart(id);

            if (singleWherePart == null) {
                throw new Device42ClientException("Query contains errors, no single where part");
            }

            // Limit 1 and offset 0, with the header requested so parseList drops only the header.
            String queryString = query.getRequest(singleWherePart, 1, 0);
            String queryResult = executeQueryRequest(queryString, true);

            CSVParser csvParser = CSVParser.parse(queryResult, CSVFormat.DEFAULT);

            Device42ResponseParser parser = new Device42ResponseParser(schema);
            final PartialCIList result = parser.parseList(type.getKey(), csvParser);
            // An empty result, or a row whose id is not positive, gives null rather than an
            // exception.
            return result.size() > 0 ? result.get(0) : null;

        } catch (Exception e) {
            log.error("Error getting csv response: ", e);
            throw new Device42ClientException("Error getting csv response: " + e.getMessage(), e);
        }

    }

    /**
     * This call test the connectivity with the backend device42 server
     *
     * @throws Device42ClientException in case of any problem when server returns an error
     */
    public void checkConnectivity() throws Device42ClientException {
        // The body is discarded; only whether executeRequest throws matters.
        RequestBuilder requestBuilder = RequestBuilder.get()
                .setUri(TEST_CONNECTION_URL);
        executeRequest(requestBuilder);
    }

    /**
     * Executes the request
     *
     * @param requestBuilder the configured request builder
     * @return the response body
     * @throws Device42ClientException throws in case of error, error string will be taken from d42 server
     */
    public String executeRequest(RequestBuilder requestBuilder) throws Device42ClientException {
        try {
            log.debug("Request starts");
            // Sent to targetHost with the shared context so the cached basic scheme applies; the
            // builder's relative URI is resolved against that host.
            CloseableHttpResponse httpResponse = httpClient.execute(targetHost, requestBuilder.build(), clientContext);
            log.debug("Request finishes, parse starts");
            StatusLine statusLine = httpResponse.getStatusLine();
            try {
                // The body is read before the status is checked so error replies can be searched
                // for a message. An absent entity makes toString throw, which ends in the
                // "Unexpected response" branch.
                String result = EntityUtils.toString(httpResponse.getEntity());
                log.debug("Parse finished");
                // all 2xx codes indicate success
                if (statusLine.getStatusCode() < 200 || statusLine.getStatusCode() >= 300) {
                    // A non-2xx reply is expected to carry JSON with msg or detail, e.g. status
                    // 404 with reason Not Found and body {"msg":"x"} gives "Device42 server
                    // returned 404 - Not Found and responded with error: x". A body that is not
                    // JSON ends in the "Unexpected response" exception instead.
                    JsonElement jsonElement = JsonParser.parseString(result);
                    String errorMessage = Device42ResponseParser.parseError(jsonElement);
                    throw new Device42ClientException("Device42 server returned " + statusLine.getStatusCode() + " - " + statusLine.getReasonPhrase() + " and responded with error: " + errorMessage);
                }
                return result;
            } catch (Device42ClientException ex) {
                // Rethrown unchanged so the server's message is not buried under the generic
                // wrapper below.
                throw ex;
            } catch (Exception ex) {
                throw new Device42ClientException("Unexpected response from Device42 server: " + statusLine.getStatusCode() + ": " + statusLine.getReasonPhrase(), ex);
            }
        } catch (Device42ClientException ex) {
            // Passes the inner block's exceptions through; other failures, such as I/O errors
            // during execute, reach the catches below.
            throw ex;
        } catch (IOException ex) {
            // Connection, TLS and other I/O failures end here.
            throw new Device42ClientException("Error to call REST API " + ex.getMessage(), ex);
        } catch (Exception ex) {
            throw new Device42ClientException("Other error " + ex.getMessage(), ex);
        }

    }

    /**
     * This call suggest the ip and reserve it.
     *
     * @param subnetId id of subnet where ip will be searched
     * @return ip reserved string representation. e.g. 10.0.10.1
     * @throws Device42ClientException in case of any communication error
     */
    public String acquireIpAddress(String subnetId) throws Device42ClientException {
        RequestBuilder requestBuilder = RequestBuilder.get()
                .setUri(SUGGEST_IP_URL);
        requestBuilder.addParameter(SUBNET_ID_TAG, subnetId);
        requestBuilder.addParameter(RESERVE_IP_TAG, RESERVE_IP_TAG_POSITIVE);
        // Any non-2xx reply has already thrown inside executeRequest with the server's message.
        String requestResult = executeRequest(requestBuilder);
        try {
            // A 2xx reply that is not the expected JSON object is reported here as a parse error.
            JsonElement jsonElement = new JsonParser().parse(requestResult);
            return Device42ResponseParser.parseIpRequest(jsonElement);
        } catch (Exception ex) {
            throw new Device42ClientException("Error parsing json response " + ex.getMessage(), ex);
        }

    }

    /**
     * The limit passed to the constructor, returned unchanged.
     */
    public long getDefaultLimit() {
        return defaultLimit;
    }

}
