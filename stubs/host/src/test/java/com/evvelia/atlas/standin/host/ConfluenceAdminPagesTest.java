/*
 * Drives the plug-in's connection and filter admin servlets over HTTP on a ConfluenceHost, with a
 * CmdbServer behind it; both start before each test and stop after it. The first test runs one
 * ordered scenario whose steps depend on each other: form errors, saving the connection, cron
 * checks, a confirmed full sync polled by waitForJobEnd until the page shows an end state,
 * migration, a confirmed delete, reconnecting and an incremental sync, then refused requests. The
 * second saves, reads back and resets a named filter of space DEMO. freePort, connect and
 * waitForJobEnd are reused by the other host tests.
 */
package com.evvelia.atlas.standin.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvelia.atlas.standin.cmdb.CmdbServer;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConfluenceAdminPagesTest {
    private static final String CONFIGURATION = "/plugins/servlet/d42/configurationadmin";
    private static final String FILTERS = "/plugins/servlet/d42/filteradmin";

    private CmdbServer cmdb;
    private ConfluenceHost host;
    private HostClient admin;

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void start() throws Exception {
        cmdb = new CmdbServer(0, "admin", "secret", "16.18.00");
        cmdb.start();
        host = new ConfluenceHost(freePort());
        host.start();
        admin = new HostClient(host.getBaseUrl(), "admin");
    }

    @After
    public void stop() throws Exception {
        host.stop();
        cmdb.stop();
    }

    static String waitForJobEnd(HostClient admin) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            String page = admin.get(CONFIGURATION).body;
            if (page.contains("COMPLETED") || page.contains("FAILED") || page.contains("ABORTED")) {
                return page;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("The sync did not end");
    }

    static void connect(HostClient admin, CmdbServer cmdb) {
        assertEquals(302, admin.post(CONFIGURATION, true, "action", "edit", "baseUrl", "http://127.0.0.1:" + cmdb.getPort(),
                "username", "admin", "password", "secret", "limit", "2", "selectLimit", "50").status);
    }

    @Test
    public void connectionPageConfiguresRunsSchedulesDeletesAndResetsMarkers() throws Exception {
        assertTrue(admin.get(CONFIGURATION).body.contains("No connection is configured."));
        String refused = admin.post(CONFIGURATION, true, "action", "edit", "baseUrl", "http://localhost:8042",
                "username", "admin", "password", "", "limit", "10", "selectLimit", "50").body;
        assertTrue(refused.contains("The address must be an http or https URL"));
        assertTrue(refused.contains("Enter the password."));
        connect(admin, cmdb);
        assertTrue(admin.get(CONFIGURATION).body.contains("<td>http://127.0.0.1:" + cmdb.getPort() + "</td>"));

        assertTrue(admin.post(CONFIGURATION, true, "action", "cron", "cron", "every night").body
                .contains("This is not a valid cron expression."));
        assertEquals(302, admin.post(CONFIGURATION, true, "action", "cron", "cron", "0 0 3 * * ?").status);
        assertTrue(admin.get(CONFIGURATION).body.matches("(?s).*Next sync</th><td>\\d{4}-\\d\\d-\\d\\d 03:00:00<.*"));

        assertTrue(admin.post(CONFIGURATION, true, "action", "update", "fullRescan", "true").body
                .contains("Confirm that the sync may start."));
        assertEquals(302, admin.post(CONFIGURATION, true, "action", "update", "agreeUpdate", "true", "fullRescan", "true").status);
        String page = waitForJobEnd(admin);
        assertTrue(page, page.contains(">COMPLETED<") && page.contains("<tr><td>Device</td><td>5</td><td>7</td><td>Done</td></tr>"));
        assertEquals(302, admin.post(CONFIGURATION, true, "action", "abort", "agreeAbort", "true").status);

        assertEquals(501, admin.get(CONFIGURATION + "?action=migrate&agreeMigrate=true").status);
        assertEquals(302, admin.post(CONFIGURATION, true, "action", "migrate", "agreeMigrate", "true").status);
        assertTrue(admin.get(CONFIGURATION + "?action=getMigrate").body.contains("Data model version: 26. Plug-in build: 29."));

        assertTrue(admin.post(CONFIGURATION, true, "action", "delete").body.contains("Confirm that the stored data may be deleted."));
        assertEquals(302, admin.post(CONFIGURATION, true, "action", "delete", "agreeDelete", "true").status);
        page = admin.get(CONFIGURATION).body;
        assertTrue(page.contains("No connection is configured.") && page.contains("<tr><td>Device</td><td>0</td><td>0</td>"));
        connect(admin, cmdb);
        assertEquals(302, admin.post(CONFIGURATION, true, "action", "update", "agreeUpdate", "true").status);
        page = waitForJobEnd(admin);
        assertTrue(page, page.contains(">INCREMENTAL_COMPLETED<") && page.contains("<tr><td>Device</td><td>5</td><td>7</td><td>Done</td></tr>"));

        assertEquals(412, admin.post(CONFIGURATION, false, "action", "delete", "agreeDelete", "true").status);
        HostClient.Answer user = new HostClient(host.getBaseUrl(), "user").get(CONFIGURATION);
        assertEquals(302, user.status);
        assertTrue(user.location.contains("/login.jsp?os_destination="));
        assertEquals(302, new HostClient(host.getBaseUrl(), null).get(FILTERS + "?key=DEMO").status);
    }

    @Test
    public void filterAdminSavesShowsAndResetsANamedFilter() {
        connect(admin, cmdb);
        assertTrue(admin.get(FILTERS + "?key=NOPE").body.contains("Choose an existing space."));
        assertTrue(admin.get(FILTERS + "?key=DEMO").body.contains("<option value=\"1\" >New filter</option>"));
        String saved = admin.post(FILTERS, true, "action", "saveConfig", "key", "DEMO", "firstLevelId", "100", "secondLevelId", "1",
                "name", "Production", "filter", "{\"R\":{\"switchedOn\":false},\"D\":{\"switchedOn\":true,\"parameterFilters\":"
                        + "{\"serviceLevel\":{\"switchedOn\":true,\"filterValue\":\"Production\"},\"colour\":{\"filterValue\":\"red\"}}}}").body;
        assertTrue(saved, saved.contains("\"result\":\"ok\""));
        String filter = admin.get(FILTERS + "?action=getFieldFilter&key=DEMO&secondLevelId=1").body;
        assertTrue(filter, filter.contains("\"name\":\"Production\"") && filter.contains("\"filterValue\":\"Production\""));
        String view = admin.get(FILTERS + "?key=DEMO&secondLevelId=1").body;
        assertTrue(view.contains("<option value=\"1\" selected>Production</option>"));
        assertTrue(view.contains("name=\"switchedOn.R\" />"));

        assertTrue(admin.post(FILTERS, true, "action", "resetConfig", "key", "DEMO", "secondLevelId", "1").body.contains("\"result\":\"ok\""));
        assertTrue(admin.get(FILTERS + "?key=DEMO").body.contains("<option value=\"1\" >New filter</option>"));
    }
}
