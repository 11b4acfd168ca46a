/*
 * Exercises the CMDB custom fields on a JiraHost: before each test it connects to a new CmdbServer
 * and waits for a full sync. Field values are set through the edit form, and the first test also
 * indexes an issue with FieldIndexerAdapterFactory before checking the issue page, change log and
 * issue search. Workflow modules are posted by postAsBrowser, which sends the caller's entries
 * plus the module's rendered inputs whose names the caller did not give. The other tests cover a
 * validator, a condition that is re-checked live after a device row is renamed in the CMDB
 * database, and an IP post-function.
 */
package com.evvelia.atlas.standin.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvelia.atlas.adapters.FieldIndexerAdapterFactory;
import com.evvelia.atlas.standin.cmdb.CmdbServer;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JiraFieldAndWorkflowTest {
    private static final String WORKFLOW = "/secure/admin/workflow.jspa";

    private CmdbServer cmdb;
    private JiraHost host;
    private HostClient admin;

    @Before
    public void startAndSync() throws Exception {
        cmdb = new CmdbServer(0, "admin", "secret", "16.18.00");
        cmdb.start();
        host = new JiraHost(ConfluenceAdminPagesTest.freePort());
        host.start();
        admin = new HostClient(host.getBaseUrl(), "admin");
        ConfluenceAdminPagesTest.connect(admin, cmdb);
        assertEquals(302, admin.post("/plugins/servlet/d42/configurationadmin", true, "action", "update", "agreeUpdate", "true",
                "fullRescan", "true").status);
        ConfluenceAdminPagesTest.waitForJobEnd(admin);
    }

    @After
    public void stop() throws Exception {
        host.stop();
        cmdb.stop();
    }

    private void setField(String issue, String field, String value) {
        assertEquals(302, admin.post("/secure/EditIssue.jspa", false, "key", issue, field, value).status);
    }

    /** Posts the module's form of the workflow page as a browser does: the named inputs as rendered, with the user's entries. */
    private HostClient.Answer postAsBrowser(String module, String... entries) {
        String form = admin.get(WORKFLOW).body;
        form = form.substring(form.indexOf("name=\"module\" value=\"" + module + "\""));
        List<String> fields = new ArrayList<String>(Arrays.asList(entries));
        fields.addAll(Arrays.asList("module", module));
        Matcher input = Pattern.compile("<input name=\"([^\"]+)\"[^>]* value=\"([^\"]*)\"").matcher(form.substring(0, form.indexOf("</form>")));
        while (input.find()) {
            if (!fields.contains(input.group(1))) {
                fields.addAll(Arrays.asList(input.group(1), input.group(2)));
            }
        }
        return admin.post(WORKFLOW, false, fields.toArray(new String[0]));
    }

    @Test
    public void pickedItemsShowOnTheIssueInTheChangeLogAndInTheSearch() {
        assertTrue(admin.get("/secure/EditIssue.jspa?key=DEMO-1").body.contains("data-scope=\"firstLevelId=10000&amp;secondLevelId=10100\""));
        setField("DEMO-1", "customfield_10100", "D1,3");
        setField("DEMO-2", "customfield_10100", "D3");
        Document document = new Document();
        new FieldIndexerAdapterFactory(host.fieldVisibilityManager, host.jira.getCustomFieldObject("customfield_10100"), host.dataManager,
                "sort_").get().addIndex(document, host.jira.getIssue("DEMO-1"));
        assertTrue(document.getField("customfield_10100").fieldType().stored());
        String issue = admin.get("/browse/DEMO-1").body;
        String cmdbUrl = "http://127.0.0.1:" + cmdb.getPort() + "/admin/rackraj/device/";
        assertTrue(issue, issue.contains("<a href=\"" + cmdbUrl + "1\">web-01</a>") && issue.contains("<a href=\"" + cmdbUrl + "3\">Café 日本</a>"));
        assertTrue(issue, issue.contains("<li>Rack: Rack A</li>"));
        assertTrue(issue, issue.contains("<ul id=\"history\"><li>CMDB items:  -&gt; Device: web-01\nDevice: Caf&eacute;"));

        String found = admin.get("/rest/d42/1.0/d42field/issues?type=Device&id=3").body;
        assertTrue(found, found.contains("\"key\":\"DEMO-2\"") && found.contains("\"key\":\"DEMO-1\""));
        found = admin.get("/rest/d42/1.0/d42field/issues?type=Device&id=1").body;
        assertTrue(found, found.contains("\"key\":\"DEMO-1\"") && !found.contains("DEMO-2"));
        assertEquals(401, new HostClient(host.getBaseUrl(), null).get("/rest/d42/1.0/d42field/issues?type=Device&id=1").status);
    }

    @Test
    public void validatorAndConditionCheckTheDevicesLiveWhenAsked() throws Exception {
        assertEquals(302, postAsBrowser("condition", "customField", "customfield_10100", "amountQualifier", "").status);
        assertTrue(admin.get("/browse/DEMO-1").body.contains("<button type=\"submit\" id=\"transition\">Start work</button>"));
        assertEquals(302, postAsBrowser("validator", "customField", "customfield_10101", "amountQualifier", "lt", "amount", "1").status);
        assertEquals(302, admin.post("/secure/WorkflowTransition.jspa", false, "key", "DEMO-2").status);
        assertEquals(302, postAsBrowser("validator", "customField", "customfield_10100", "amountQualifier", "eq",
                "amount", "1", "configurationItemTypeValues", "D", "errorMessage", "Pick exactly one device").status);
        HostClient.Answer refused = admin.post("/secure/WorkflowTransition.jspa", false, "key", "DEMO-1");
        assertEquals(400, refused.status);
        assertTrue(refused.body.contains("Pick exactly one device"));
        setField("DEMO-1", "customfield_10100", "D3");
        assertEquals(302, admin.post("/secure/WorkflowTransition.jspa", false, "key", "DEMO-1").status);
        assertTrue(admin.get("/browse/DEMO-1").body.contains("<span id=\"status\">In Progress</span>"));

        assertEquals(302, admin.post(WORKFLOW, false, "module", "validator", "remove", "true").status);
        assertEquals(302, postAsBrowser("condition", "customField", "customfield_10100", "amountQualifier", "eq",
                "amount", "1", "filterValue", "and D view_device_v1_name in renamed", "live", "true").status);
        assertTrue(admin.get(WORKFLOW).body.contains("[and D view_device_v1_name in renamed] (refreshed from the CMDB)"));
        assertTrue(admin.get("/browse/DEMO-1").body.contains("Start work is not available."));
        try (Statement statement = cmdb.getConnection().createStatement()) {
            statement.execute("UPDATE view_device_v1 SET name = 'renamed-03' WHERE device_pk = 3");
        }
        assertTrue(admin.get("/browse/DEMO-1").body.contains("<button type=\"submit\" id=\"transition\">Start work</button>"));
        assertTrue(admin.get("/browse/DEMO-2").body.contains("Start work is not available."));
    }

    @Test
    public void ipPostFunctionReservesAnAddressInTheSubnet() throws Exception {
        assertEquals(302, admin.post(WORKFLOW, false, "module", "function", "sourceCustomField", "customfield_10101",
                "destinationCustomField", "customfield_10102", "errorCustomField", "customfield_10103").status);
        setField("DEMO-3", "customfield_10101", "SN1");
        assertEquals(302, new HostClient(host.getBaseUrl(), "user").post("/secure/WorkflowTransition.jspa", false, "key", "DEMO-3").status);
        String issue = admin.get("/browse/DEMO-3").body;
        assertTrue(issue, issue.contains("/admin/rackraj/ipaddress/4\">10.0.0.3</a>"));
        assertTrue(issue, issue.contains("<td id=\"customfield_10103\">IP was aquired successfully: 10.0.0.3</td>"));
        assertTrue(issue, issue.contains("<li>user: IP was aquired successfully: 10.0.0.3</li>"));

        assertEquals(302, admin.post("/secure/WorkflowTransition.jspa", false, "key", "DEMO-1").status);
        assertTrue(admin.get("/browse/DEMO-1").body.contains("<td id=\"customfield_10103\">You should fill the data in the custom field Subnet</td>"));
    }
}
