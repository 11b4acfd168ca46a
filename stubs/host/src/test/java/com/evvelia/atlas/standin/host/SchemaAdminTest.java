package com.evvelia.atlas.standin.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvelia.atlas.standin.cmdb.CmdbServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SchemaAdminTest {
    private static final String CONFIGURATION = "/plugins/servlet/d42/configurationadmin";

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
    }

    @After
    public void stop() throws Exception {
        host.stop();
        cmdb.stop();
    }

    private JsonObject export() {
        return JsonParser.parseString(admin.get(CONFIGURATION + "?action=export&requestParameter=noDefaults").body).getAsJsonObject();
    }

    private HostClient.Answer saveDeviceType(String query) {
        return admin.post(CONFIGURATION, true, "action", "saveConfigurationItemType", "key", "D", "name", "Device",
                "pluralName", "Devices", "linkComponent", "device", "query", query, "idIndex", "0", "lastUpdatedIndex", "2",
                "collectionWeight", "20", "displayName", "%view_device_v1_name%", "requiredIndexes", "0, 1");
    }

    @Test
    public void editedQueryIsValidatedThenUsedByTheNextSync() throws Exception {
        String query = export().getAsJsonObject("D").get("query").getAsString();
        assertTrue(saveDeviceType(query + " LIMIT 2").body.contains("query: LIMIT and OFFSET are added by the sync"));
        assertTrue(saveDeviceType(query.substring(0, query.indexOf(" ORDER BY"))).body.contains("query: The query must end with ORDER BY"));
        assertEquals(302, saveDeviceType(query.replace(" ORDER BY", " WHERE view_device_v1.device_pk < 3 ORDER BY")).status);

        ConfluenceAdminPagesTest.connect(admin, cmdb);
        assertEquals(302, admin.post(CONFIGURATION, true, "action", "update", "agreeUpdate", "true", "fullRescan", "true").status);
        assertTrue(ConfluenceAdminPagesTest.waitForJobEnd(admin).contains("<tr><td>Device</td><td>2</td>"));
    }

    @Test
    public void parameterTypesAreAddedChangedAndRemoved() {
        String[] simple = {"action", "updateParameterType", "configurationItemTypeKey", "R", "key", "height", "name", "Height",
                "viewWeight", "9", "valueType", "SIMPLE", "simpleValueType", "INTEGER", "collectionIndex", "4"};
        assertEquals(302, admin.post(CONFIGURATION, true, append(simple, "new", "true")).status);
        assertTrue(admin.post(CONFIGURATION, true, append(simple, "new", "true")).body
                .contains("key: Another parameter type of this type has this key."));
        simple[7] = "Units";
        assertEquals(302, admin.post(CONFIGURATION, true, simple).status);
        assertEquals(302, admin.post(CONFIGURATION, true, "action", "updateParameterType", "new", "true", "configurationItemTypeKey",
                "U", "key", "pdu_rack", "name", "Rack", "viewWeight", "9", "valueType", "REFERENCE", "configurationItemKey", "R",
                "idIndex", "4").status);
        JsonObject schema = export();
        assertEquals("Units", schema.getAsJsonObject("R").getAsJsonObject("parameterTypes").getAsJsonObject("height").get("name").getAsString());
        assertEquals("R", schema.getAsJsonObject("U").getAsJsonObject("parameterTypes").getAsJsonObject("pdu_rack")
                .get("configurationItemKey").getAsString());

        assertEquals(302, admin.post(CONFIGURATION, true, "action", "removeParameterType", "configurationItemTypeKey", "R", "key", "height").status);
        assertFalse(export().getAsJsonObject("R").getAsJsonObject("parameterTypes").has("height"));
    }

    private static String[] append(String[] values, String... more) {
        String[] all = Arrays.copyOf(values, values.length + more.length);
        System.arraycopy(more, 0, all, values.length, more.length);
        return all;
    }

    @Test
    public void exportedSchemaIsImportedMergedAndReset() {
        HostClient.Answer download = admin.get(CONFIGURATION + "?action=export&requestParameter=download");
        assertTrue(download.body.contains("\"D\":{\"key\":\"D\""));
        JsonObject schema = export();
        JsonObject rack = schema.getAsJsonObject("R");
        rack.addProperty("name", "Armoire à câbles");
        JsonObject onlyRack = new JsonObject();
        onlyRack.add("R", rack);
        assertEquals(302, admin.post(CONFIGURATION, true, "action", "importSchema", "schema", onlyRack.toString()).status);
        assertEquals("[R]", export().keySet().toString());

        JsonObject device = schema.getAsJsonObject("D");
        JsonObject onlyDevice = new JsonObject();
        onlyDevice.add("D", device);
        device.addProperty("query", device.get("query").getAsString() + " OFFSET 1");
        assertTrue(admin.post(CONFIGURATION, true, "action", "mergeSchema", "schema", onlyDevice.toString()).body
                .contains("D query: LIMIT and OFFSET"));
        assertTrue(admin.post(CONFIGURATION, true, "action", "mergeSchema", "schema", "[]").body
                .contains("schema: The schema must be a JSON object"));
        assertEquals("[R]", export().keySet().toString());
        device.addProperty("query", device.get("query").getAsString().replace(" OFFSET 1", ""));
        assertEquals(302, admin.post(CONFIGURATION, true, "action", "mergeSchema", "schema", onlyDevice.toString()).status);
        assertEquals("[R, D]", export().keySet().toString());
        String exported = admin.get(CONFIGURATION + "?action=export&requestParameter=download&requestParameter=noDefaults"
                + "&requestParameter=formatJson").body;
        assertEquals(302, admin.post(CONFIGURATION, true, "action", "importSchema", "schema", exported).status);
        assertEquals("Armoire à câbles", export().getAsJsonObject("R").get("name").getAsString());

        assertEquals(302, admin.post(CONFIGURATION, true, "action", "importDefaultSchema").status);
        assertEquals("[R, D, U, P, SN, IP, SVC, SVCD]", export().keySet().toString());
        assertEquals("Rack", export().getAsJsonObject("R").get("name").getAsString());
    }

    @Test
    public void loggedInUserGetsTheSchemaButNoOtherAction() {
        HostClient user = new HostClient(host.getBaseUrl(), "user");
        assertTrue(user.get(CONFIGURATION + "?action=getSchemaAndData").body.contains("\"schema\":{\"R\":{\"key\":\"R\""));
        assertTrue(user.get(CONFIGURATION + "?action=export").location.contains("/login.jsp?"));
        assertTrue(new HostClient(host.getBaseUrl(), null).get(CONFIGURATION + "?action=getSchemaAndData").location.contains("/login.jsp?"));
    }
}
