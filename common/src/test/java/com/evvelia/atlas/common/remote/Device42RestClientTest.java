/*
 * Runs Device42RestClient over HTTP against a local CmdbServer that is started before each test
 * and stopped after it, with the default schema loaded from the classpath. One test walks through
 * counting, paging, single fetch and address reservation. The other checks that failures raise
 * Device42ClientException carrying the server's status and message.
 */
package com.evvelia.atlas.common.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvelia.atlas.common.model.core.ConfigurationItem;
import com.evvelia.atlas.common.model.core.ConfigurationItemParameter;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.core.schema.Schema;
import com.evvelia.atlas.common.util.JsonUtil;
import com.evvelia.atlas.common.util.ObjectUtils;
import com.evvelia.atlas.common.util.PartialCIList;
import com.evvelia.atlas.standin.cmdb.CmdbServer;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Device42RestClientTest {
    private CmdbServer server;
    private Schema schema;

    @Before
    public void start() throws Exception {
        // Port 0 is passed and client URLs are built from getPort(), so the tests use whichever
        // port the server reports.
        server = new CmdbServer(0, "admin", "secret", "16.18.00");
        server.start();
        try (InputStream is = getClass().getResourceAsStream("/com/evvelia/atlas/default-schema.json")) {
            // The \A delimiter makes next() return the whole resource as one string.
            schema = new Schema(JsonUtil.jsonStringToMapDonor(new Scanner(is, "UTF-8").useDelimiter("\\A").next()));
        }
    }

    @After
    public void stop() {
        server.stop();
    }

    private Device42RestClient client(String password) throws Exception {
        return new Device42RestClient("http://127.0.0.1:" + server.getPort(), "admin", password, 1000);
    }

    private static String value(ConfigurationItem ci, String key) {
        return ci.getParameter(ci.getType().getParameterTypeByKey(key)).getValue();
    }

    @Test
    public void clientCountsPagesFetchesAndReservesAddresses() throws Exception {
        Device42RestClient client = client("secret");
        client.checkConnectivity();
        ConfigurationItemType device = schema.getByKey("D");
        // Seven devices in all, four of them changed since the given date.
        assertEquals(7, client.getAmount(device));
        assertEquals(4, client.getAmount(device, ObjectUtils.dateValue("2024-01-13 00:00:00")));

        // Page size 4 at offset 0 yields three items and offset 4 yields two; the second page's
        // last-updated time is taken with the first page's as floor.
        PartialCIList first = client.get(schema, device, 4, 0, null);
        assertEquals(3, first.size());
        assertEquals("Café 日本", value(first.get(2), "view_device_v1_name"));
        assertEquals("Baie Étoile", value(first.get(2), "view_rack_v1_rack_pk"));
        assertEquals(3, ((ConfigurationItemParameter) first.get(2).getParameter(
                device.getParameterTypeByKey("view_rack_v1_rack_pk"))).getConfigurationItem().getStorageId());
        PartialCIList second = client.get(schema, device, 4, 4, null);
        assertEquals(2, second.size());
        assertEquals("2024-01-14 12:00:01", ObjectUtils.formatDate(second.getMostUpdated(first.getMostUpdated(null))));

        ConfigurationItem single = client.getSingle(schema, device, "4");
        assertEquals("lb \"edge\", west", value(single, "view_device_v1_name"));
        assertEquals(200, value(single, "view_device_v1_notes").length());

        assertEquals("10.0.0.3", client.acquireIpAddress("1"));
        PartialCIList reserved = client.get(schema, schema.getByKey("IP"), 1, 0, null, "view_ipaddress_v1.ip_address = inet '10.0.0.3'");
        assertEquals(1, reserved.size());
        assertEquals("Servers", value(reserved.get(0), "view_subnet_v1_subnet_pk"));
        assertEquals("10.0.0.4", client.acquireIpAddress("1"));
    }

    @Test
    public void errorsCarryTheServerMessage() throws Exception {
        try {
            client("wrong").checkConnectivity();
            fail();
        } catch (Device42ClientException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("401") && e.getMessage().contains("credentials"));
        }
        try {
            client("secret").acquireIpAddress("99");
            fail();
        } catch (Device42ClientException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("404") && e.getMessage().contains("Subnet 99 not found"));
        }
        // Subnet 2 has one free address, so the second request fails.
        assertEquals("192.168.10.2", client("secret").acquireIpAddress("2"));
        try {
            client("secret").acquireIpAddress("2");
            fail();
        } catch (Device42ClientException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No free address"));
        }
        ConfigurationItemType broken = schema.getByKey("R");
        // The change stays within this test since @Before loads a new schema for each test. A
        // query on an unknown table is expected to surface the server's 400 as the cause.
        broken.setQuery(new ConfigurationItemType.DOQLQuery("SELECT missing.id FROM missing ORDER BY missing.id"));
        try {
            client("secret").getAmount(broken);
            fail();
        } catch (Device42ClientException e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("400"));
        }
    }
}
