// Stand-in for the CMDB server (not its code): the HTTP API the plug-ins' client calls, over an in-memory database.
package com.evvelia.atlas.standin.cmdb;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executors;

/**
 * Serves, on 127.0.0.1, with preemptive basic auth:
 * <ul>
 * <li>GET /services/data/v1.0/query/?header=yes|no&amp;query=SELECT... - runs the query; "no" answers the bare
 * first value (a count), "yes" a CSV page with a header row;</li>
 * <li>GET /api/1.0/devices/all/?include_cols=device_id&amp;limit=n - the first devices, as JSON;</li>
 * <li>GET /internal/ajax/get_d42_version/ - {"msg": version};</li>
 * <li>GET /api/1.0/suggest_ip/?subnet_id=n&amp;reserve_ip=yes - the first free host address of the subnet, reserved
 * by adding it to the IP address view.</li>
 * </ul>
 * Errors are JSON objects {"msg": ...}. Settings (system properties, or "name=value" arguments without the "cmdb."
 * prefix): cmdb.port (8042), cmdb.user (admin), cmdb.password (secret), cmdb.version (16.18.00).
 */
public class CmdbServer {
    private static final String SEED = "/com/evvelia/atlas/standin/cmdb/seed.sql";
    private static int databaseCount;

    private final HttpServer server;
    private final Connection connection;
    private final String authorization;
    private final String version;

    public CmdbServer(int port, String user, String password, String version) throws IOException, SQLException {
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.version = version;
        this.connection = DriverManager.getConnection("jdbc:h2:mem:cmdb" + nextDatabase()
                + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE;DEFAULT_NULL_ORDERING=HIGH");
        try (InputStream seed = CmdbServer.class.getResourceAsStream(SEED); Statement statement = connection.createStatement()) {
            String script = new Scanner(seed, "UTF-8").useDelimiter("\\A").next();
            for (String sql : script.replaceAll("(?m)^--.*$", "").split(";")) {
                if (!sql.trim().isEmpty()) {
                    statement.execute(sql);
                }
            }
        }
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
    }

    private static synchronized int nextDatabase() {
        return ++databaseCount;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
        try {
            connection.close();
        } catch (SQLException ignored) {
            // closing an in-memory database
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The database behind the views, for changing rows while the server runs. */
    public Connection getConnection() {
        return connection;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"cmdb\"");
                sendError(exchange, 401, "Authentication credentials were not provided or are wrong.");
                return;
            }
            Map<String, String> parameters = parseQuery(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            // Only GET is answered, and only on the four paths below; the real server's API also
            // takes other methods and paths, which give 405 or 404 here.
            if (!"GET".equals(exchange.getRequestMethod())) {
                sendError(exchange, 405, "Only GET is served");
            } else if (path.equals("/services/data/v1.0/query/")) {
                query(exchange, parameters);
            } else if (path.equals("/api/1.0/devices/all/")) {
                devices(exchange, parameters);
            } else if (path.equals("/internal/ajax/get_d42_version/")) {
                JsonObject result = new JsonObject();
                result.addProperty("msg", version);
                send(exchange, 200, "application/json", result.toString());
            } else if (path.equals("/api/1.0/suggest_ip/")) {
                suggestIp(exchange, parameters);
            } else {
                sendError(exchange, 404, "Not found: " + path);
            }
        } catch (SQLException e) {
            sendError(exchange, 400, e.getMessage());
        } catch (RuntimeException e) {
            sendError(exchange, 500, String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    /**
     * header=no answers the first value of the first row, as a count request expects; header=yes answers CSV.
     * "inet '...'" literals are sent as plain strings, since the database has no inet type.
     */
    private void query(HttpExchange exchange, Map<String, String> parameters) throws IOException, SQLException {
        String sql = parameters.get("query");
        if (sql == null || !sql.trim().toUpperCase().startsWith("SELECT")) {
            sendError(exchange, 400, "Only SELECT queries are accepted");
            return;
        }
        sql = sql.replaceAll("(?i)\\binet\\s+'", "'");
        // The views sit in an in-memory H2 database run in PostgreSQL mode, not in PostgreSQL
        // itself, so a query that the real server answers can still fail here on H2's SQL dialect
        // and come back as a 400 error.
        synchronized (connection) {
            try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(sql)) {
                if ("no".equals(parameters.get("header"))) {
                    send(exchange, 200, "text/plain", rows.next() ? rows.getString(1) : "0");
                } else {
                    send(exchange, 200, "text/csv", toCsv(rows));
                }
            }
        }
    }

    private static String toCsv(ResultSet rows) throws SQLException {
        ResultSetMetaData metaData = rows.getMetaData();
        StringBuilder csv = new StringBuilder();
        for (int column = 1; column <= metaData.getColumnCount(); column++) {
            csv.append(column > 1 ? "," : "").append(csvCell(metaData.getColumnLabel(column)));
        }
        csv.append("\r\n");
        SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        while (rows.next()) {
            for (int column = 1; column <= metaData.getColumnCount(); column++) {
                Object value = rows.getObject(column);
                String text = value == null ? "" : value instanceof Timestamp ? timestampFormat.format(value) : rows.getString(column);
                csv.append(column > 1 ? "," : "").append(csvCell(text));
            }
            csv.append("\r\n");
        }
        return csv.toString();
    }

    private static String csvCell(String text) {
        if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }

    private void devices(HttpExchange exchange, Map<String, String> parameters) throws IOException, SQLException {
        int limit = parameters.containsKey("limit") ? Integer.parseInt(parameters.get("limit")) : 1000;
        JsonArray devices = new JsonArray();
        synchronized (connection) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT device_pk FROM view_device_v1 WHERE device_pk > 0 ORDER BY device_pk LIMIT ?")) {
                statement.setInt(1, limit);
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        JsonObject device = new JsonObject();
                        device.addProperty("device_id", rows.getInt(1));
                        devices.add(device);
                    }
                }
            }
        }
        JsonObject result = new JsonObject();
        result.add("Devices", devices);
        send(exchange, 200, "application/json", result.toString());
    }

    /**
     * Picks the lowest host address of the subnet that the IP address view does not hold yet. With reserve_ip=yes
     * the address is added to that view, changed now.
     */
    private void suggestIp(HttpExchange exchange, Map<String, String> parameters) throws IOException, SQLException {
        synchronized (connection) {
            String network = null;
            int maskBits = 0;
            try (PreparedStatement statement = connection.prepareStatement(
                    "SELECT network, mask_bits FROM view_subnet_v1 WHERE subnet_pk = ?")) {
                statement.setString(1, parameters.get("subnet_id"));
                try (ResultSet rows = statement.executeQuery()) {
                    if (rows.next()) {
                        network = rows.getString(1);
                        maskBits = rows.getInt(2);
                    }
                }
            }
            if (network == null) {
                sendError(exchange, 404, "Subnet " + parameters.get("subnet_id") + " not found");
                return;
            }
            long base = toNumber(network) & (0xFFFFFFFFL << (32 - maskBits));
            long broadcast = base + (1L << (32 - maskBits)) - 1;
            for (long host = base + 1; host < broadcast; host++) {
                String ip = toAddress(host);
                if (!isTaken(ip)) {
                    if ("yes".equals(parameters.get("reserve_ip"))) {
                        reserve(ip, Integer.parseInt(parameters.get("subnet_id")));
                    }
                    JsonObject result = new JsonObject();
                    result.addProperty("ip", ip);
                    send(exchange, 200, "application/json", result.toString());
                    return;
                }
            }
            sendError(exchange, 400, "No free address left in subnet " + parameters.get("subnet_id"));
        }
    }

    private boolean isTaken(String ip) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM view_ipaddress_v1 WHERE ip_address = ?")) {
            statement.setString(1, ip);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next();
            }
        }
    }

    private void reserve(String ip, int subnetId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO view_ipaddress_v1 VALUES "
                + "((SELECT COALESCE(MAX(ipaddress_pk), 0) + 1 FROM view_ipaddress_v1), ?, ?, ?)")) {
            statement.setString(1, ip);
            statement.setTimestamp(2, new Timestamp(System.currentTimeMillis() / 1000 * 1000));
            statement.setInt(3, subnetId);
            statement.executeUpdate();
        }
    }

    private static long toNumber(String address) {
        long result = 0;
        for (String part : address.split("\\.")) {
            result = result * 256 + Integer.parseInt(part);
        }
        return result;
    }

    private static String toAddress(long number) {
        return (number >> 24 & 255) + "." + (number >> 16 & 255) + "." + (number >> 8 & 255) + "." + (number & 255);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return result;
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("msg", message);
        send(exchange, status, "application/json", error.toString());
    }

    /** Bodies are UTF-8; the content type names no charset, as the real server's CSV answers. */
    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String setting(String[] args, String name, String defaultValue) {
        for (String arg : args) {
            if (arg.startsWith(name + "=")) {
                return arg.substring(name.length() + 1);
            }
        }
        return System.getProperty("cmdb." + name, defaultValue);
    }

    public static void main(String[] args) throws Exception {
        CmdbServer server = new CmdbServer(Integer.parseInt(setting(args, "port", "8042")), setting(args, "user", "admin"),
                setting(args, "password", "secret"), setting(args, "version", "16.18.00"));
        server.start();
        System.out.println("CMDB stand-in listening on http://127.0.0.1:" + server.getPort());
    }
}
