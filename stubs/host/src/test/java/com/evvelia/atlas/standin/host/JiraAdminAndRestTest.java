/*
 * Runs the plug-in's configuration and filter admin pages and its REST resources against a
 * JiraHost and a CmdbServer, connecting before each test through ConfluenceAdminPagesTest.connect.
 * One test lets a cron expression start a sync, posts an empty cron, forces a full sync and then
 * checks that deleting all data empties the list of fields. The other syncs and checks that picker
 * answers follow the project's field filter, and that a reset filter gives back all five devices.
 */
package com.evvelia.atlas.standin.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvelia.atlas.standin.cmdb.CmdbServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JiraAdminAndRestTest {
    private static final String CONFIGURATION = "/plugins/servlet/d42/configurationadmin";
    private static final String FILTERS = "/plugins/servlet/d42/filteradmin";
    private static final String OPTIONS = "/rest/d42/1.0/d42Options/";

    private CmdbServer cmdb;
    private JiraHost host;
    private HostClient admin;

    @Before
    public void start() throws Exception {
        cmdb = new CmdbServer(0, "admin", "secret", "16.18.00");
        cmdb.start();
        host = new JiraHost(ConfluenceAdminPagesTest.freePort());
        host.start();
        admin = new HostClient(host.getBaseUrl(), "admin");
        ConfluenceAdminPagesTest.connect(admin, cmdb);
    }

    @After
    public void stop() throws Exception {
        host.stop();
        cmdb.stop();
    }

    @Test
    public void scheduledAndRunOnceSyncsThenDeleteRemovesTheFields() throws Exception {
        assertEquals(302, admin.post(CONFIGURATION, true, "action", "cron", "cron", "0/2 * * * * ?").status);
        String page = ConfluenceAdminPagesTest.waitForJobEnd(admin);
        assertTrue(page, page.contains(">INCREMENTAL_COMPLETED<") && page.contains("<tr><td>Device</td><td>5</td>"));
        assertEquals(302, admin.post(CONFIGURATION, true, "action", "cron", "cron", "").status);
        assertEquals(302, admin.post(CONFIGURATION, true, "action", "update", "agreeUpdate", "true", "fullRescan", "true",
                "forceScan", "true").status);
        for (int i = 0; i < 100 && !admin.get(CONFIGURATION).body.contains(">COMPLETED<"); i++) {
            Thread.sleep(200);
        }
        assertTrue(admin.get(CONFIGURATION).body.contains(">COMPLETED<"));

        assertTrue(admin.get("/rest/d42/1.0/d42field/fields").body.contains("{\"id\":10100,\"text\":\"CMDB items\"}"));
        assertEquals(302, admin.post(CONFIGURATION, true, "action", "delete", "agreeDelete", "true", "deleteType", "all").status);
        assertEquals("{\"options\":[],\"offset\":0,\"total\":0,\"limit\":0}", admin.get("/rest/d42/1.0/d42field/fields").body);
    }

    @Test
    public void pickerRestAnswersWithinTheFieldFilter() throws Exception {
        assertEquals(302, admin.post(CONFIGURATION, true, "action", "update", "agreeUpdate", "true", "fullRescan", "true").status);
        ConfluenceAdminPagesTest.waitForJobEnd(admin);
        String scope = "firstLevelId=10000&secondLevelId=10100";
        assertEquals("{\"options\":[{\"id\":2,\"text\":\"db-01\"},{\"id\":1,\"text\":\"web-01\"}],\"offset\":1,\"total\":3,\"limit\":50}",
                admin.get(OPTIONS + "options?" + scope + "&type=D&term=0&offset=1").body);
        assertTrue(admin.get(OPTIONS + "types?" + scope).body.startsWith("{\"options\":[{\"id\":\"R\",\"text\":\"Rack\"},{\"id\":\"D\""));
        assertEquals("{\"options\":[],\"offset\":0,\"total\":0,\"limit\":50}", admin.get(OPTIONS + "types").body);
        assertTrue(admin.get(OPTIONS + "valueDetails?value=D3").body.contains("\"text\":\"Café 日本\",\"parameters\":{\"url\":\"http://127.0.0.1:"
                + cmdb.getPort() + "/admin/rackraj/device/3\"}"));
        String search = admin.send("POST", OPTIONS + "search", "application/json", "{\"type\":\"D\",\"offset\":\"0\",\"parameterFilters\":"
                + "{\"serviceLevel\":{\"filterValue\":\"Production|QA\"},\"view_rack_v1_rack_pk\":{\"filterValue\":\"{ref:1}\"}}}").body;
        assertEquals("{\"options\":[{\"id\":2,\"text\":\"db-01\"},{\"id\":1,\"text\":\"web-01\"}],\"offset\":0,\"total\":2,\"limit\":50}", search);
        assertEquals("{\"options\":[{\"id\":\"result\",\"text\":\"true\"}],\"offset\":0,\"total\":0,\"limit\":0}",
                admin.get(OPTIONS + "hasLoggedInUser").body);
        assertEquals(401, new HostClient(host.getBaseUrl(), null).get(OPTIONS + "types?" + scope).status);

        assertTrue(admin.get(FILTERS + "?projectKey=DEMO").body.contains("<option value=\"10100\" selected>CMDB items</option>"));
        assertTrue(admin.post(FILTERS, true, "action", "saveConfig", "projectKey", "DEMO", "firstLevelId", "10000", "secondLevelId", "10100",
                "filter", "{\"R\":{\"switchedOn\":false},\"D\":{\"switchedOn\":true,\"parameterFilters\":"
                        + "{\"type\":{\"switchedOn\":true,\"filterValue\":\"virtual\"}}}}").body.contains("\"result\":\"ok\""));
        assertTrue(admin.get(FILTERS + "?projectKey=DEMO&secondLevelId=10100").body.contains("value=\"virtual\""));
        assertTrue(admin.get(OPTIONS + "options?" + scope + "&type=D&offset=0").body.contains("\"options\":[{\"id\":3,\"text\":\"Café 日本\"}],\"offset\":0,\"total\":1"));
        assertTrue(admin.get(OPTIONS + "types?" + scope).body.startsWith("{\"options\":[{\"id\":\"D\""));
        assertTrue(admin.get(OPTIONS + "options?firstLevelId=10001&secondLevelId=10100&type=D&offset=0").body.contains("\"total\":5"));
        assertTrue(admin.post(FILTERS, true, "action", "resetConfig", "projectKey", "DEMO", "secondLevelId", "10100").body.contains("\"result\":\"ok\""));
        assertTrue(admin.get(OPTIONS + "options?" + scope + "&type=D&offset=0").body.contains("\"total\":5"));
    }
}
