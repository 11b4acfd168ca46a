/*
 * Checks how synced CMDB items show in page macros and how the d42Options REST resource answers,
 * through HTTP requests to a ConfluenceHost fed by a CmdbServer. Each test starts both servers
 * anew. Except for the macro test's first check, each test runs sync before asserting, and sync
 * reuses the connect and waitForJobEnd helpers of ConfluenceAdminPagesTest. The referer on the
 * user client changes between requests, so the restriction test's answers depend on the page or
 * search the request claims to come from and on which spaces the admin has restricted.
 */
package com.evvelia.atlas.standin.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvelia.atlas.standin.cmdb.CmdbServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConfluenceMacrosAndRestTest {
    private static final String PAGE = "/pages/viewpage.action?pageId=";
    private static final String OPTIONS = "/rest/d42/1.0/d42Options/";

    private CmdbServer cmdb;
    private ConfluenceHost host;
    private HostClient admin;
    private HostClient user;

    @Before
    public void start() throws Exception {
        cmdb = new CmdbServer(0, "admin", "secret", "16.18.00");
        cmdb.start();
        host = new ConfluenceHost(ConfluenceAdminPagesTest.freePort());
        host.start();
        admin = new HostClient(host.getBaseUrl(), "admin");
        user = new HostClient(host.getBaseUrl(), "user");
    }

    @After
    public void stop() throws Exception {
        host.stop();
        cmdb.stop();
    }

    private void sync() throws Exception {
        ConfluenceAdminPagesTest.connect(admin, cmdb);
        assertEquals(302, admin.post("/plugins/servlet/d42/configurationadmin", true, "action", "update", "agreeUpdate", "true",
                "fullRescan", "true").status);
        ConfluenceAdminPagesTest.waitForJobEnd(admin);
    }

    @Test
    public void macrosRenderTheSyncedItemsOrTheirErrors() throws Exception {
        assertTrue(user.get(PAGE + "1000").body.contains("The CMDB connection is not configured."));
        sync();
        String device = "http://127.0.0.1:" + cmdb.getPort() + "/admin/rackraj/device/";
        String page = user.get(PAGE + "1000").body;
        assertTrue(page, page.contains("<h4><a href=\"" + device + "1\">web-01</a> (Device)</h4>") && page.contains("<th>Rack</th><td>Rack A</td>"));
        assertTrue(page, page.contains("<a class=\"d42-link\" href=\"" + device + "3\">Café 日本</a>"));
        assertTrue(page, page.contains("<p class=\"d42-total\">5 of 5 Devices</p>"));
        assertTrue(user.get(PAGE + "1001").body.contains("<a href=\"" + device + "2\">db-01</a>"));
        assertTrue(user.get(PAGE + "1000&macro=d42-details&objectType=Device&objectId=4").body.contains(">lb \"edge\", west</a>"));
        assertTrue(user.get(PAGE + "1000&macro=d42-table&d42Type=R&d42SecondLevelId=x").body.contains("<p class=\"d42-total\">3 of 3 Racks</p>"));
        assertTrue(user.get(PAGE + "1000&macro=d42-table&filterParam1=colour").body
                .contains("<div class=\"d42-error\">Filter 1 can contain only: type,service_level,in_service,rack,room,building.</div>"));
    }

    @Test
    public void restrictedSpacesShowNoMacrosAndGetNoRestAnswers() throws Exception {
        sync();
        assertEquals(200, user.get(OPTIONS + "types?firstLevelId=101&secondLevelId=0").status);
        admin.get("/admin/d42restrictspaces.action?act=Save&bufferSelected=DEMO");
        user.referer = host.getBaseUrl() + "/dosearchsite.action?queryString=web";
        assertEquals(200, user.get(OPTIONS + "types?firstLevelId=101&secondLevelId=0").status);
        user.referer = host.getBaseUrl() + PAGE + "1001";
        assertTrue(user.get(OPTIONS + "types?firstLevelId=101&secondLevelId=0").body.startsWith("{\"options\":[{\"id\":\"R\""));

        assertEquals(403, user.get("/admin/d42restrictspaces.action?act=save&enable=on&bufferSelected=OPS").status);
        String saved = admin.get("/admin/d42restrictspaces.action?act=Save&enable=on&bufferSelected=DEMO&bufferSelected=NOPE").body;
        assertTrue(saved, saved.contains("<span id=\"selected\">DEMO</span>; restriction <span id=\"enable\">on</span>"));
        assertTrue(user.get(PAGE + "1001").body.contains("<div class=\"macro\" data-macro=\"d42-details\"></div>"));
        assertTrue(user.get(PAGE + "1000").body.contains(">web-01</a>"));
        assertEquals(403, user.get(OPTIONS + "types?firstLevelId=101&secondLevelId=0").status);
        user.referer = host.getBaseUrl() + PAGE + "1000";
        assertEquals(200, user.get(OPTIONS + "types?firstLevelId=100&secondLevelId=0").status);
        user.referer = null;
        assertEquals(403, user.get(OPTIONS + "types?firstLevelId=100&secondLevelId=0").status);
    }

    @Test
    public void namedFilterOfASpaceNarrowsTableAndPicker() throws Exception {
        sync();
        assertTrue(admin.post("/plugins/servlet/d42/filteradmin", true, "action", "saveConfig", "key", "DEMO", "firstLevelId", "100",
                "secondLevelId", "1", "name", "Virtual", "filter", "{\"D\":{\"switchedOn\":true,\"parameterFilters\":"
                        + "{\"type\":{\"switchedOn\":true,\"filterValue\":\"virtual\"}}}}").body.contains("\"result\":\"ok\""));
        String action = admin.get("/spaces/d42filters.action?key=DEMO").body;
        assertTrue(action, action.contains("<h1>CMDB filters of space DEMO</h1>") && action.contains("<option value=\"1\" >Virtual</option>"));
        assertTrue(admin.get("/spaces/d42filters.action?key=NOPE").body.contains("Choose an existing space."));

        String table = user.get(PAGE + "1000&macro=d42-table&d42Type=D&d42SecondLevelId=1").body;
        assertTrue(table, table.contains("<p class=\"d42-total\">1 of 1 Devices</p>") && table.contains(">Café 日本</a>"));
        user.referer = host.getBaseUrl() + "/display?spaceKey=DEMO";
        assertTrue(user.get(OPTIONS + "options?firstLevelId=100&secondLevelId=1&type=D&offset=0").body
                .startsWith("{\"options\":[{\"id\":3,\"text\":\"Café 日本\"}],\"offset\":0,\"total\":1"));
        assertTrue(user.get(OPTIONS + "filters?firstLevelId=100").body.contains("{\"id\":1,\"text\":\"Virtual\"}"));
        HostClient anonymous = new HostClient(host.getBaseUrl(), null);
        anonymous.referer = user.referer;
        assertEquals(401, anonymous.get(OPTIONS + "options?firstLevelId=100&secondLevelId=1&type=D").status);
    }
}
