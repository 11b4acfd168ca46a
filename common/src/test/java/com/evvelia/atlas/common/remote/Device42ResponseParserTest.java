/*
 * Feeds a CSV page of device rows through Device42ResponseParser with the default schema. It
 * checks which rows become items, how values are cleaned and how the page's last-updated time is
 * derived. The CSV text is first mangled the way the client receives it, so the test also covers
 * recovering UTF-8 text.
 */
package com.evvelia.atlas.common.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evvelia.atlas.common.model.core.ConfigurationItem;
import com.evvelia.atlas.common.model.core.ConfigurationItemParameter;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.core.schema.DefaultSchemaTest;
import com.evvelia.atlas.common.model.core.schema.Schema;
import com.evvelia.atlas.common.util.ObjectUtils;
import com.evvelia.atlas.common.util.PartialCIList;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.junit.Test;

public class Device42ResponseParserTest {

    /** The client reads the server's UTF-8 bytes as ISO-8859-1. */
    private static String asReceived(String text) {
        // Each UTF-8 byte becomes one char, so é turns into two chars; the parser is expected to
        // give back the original text.
        return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }

    private static String value(ConfigurationItem ci, String key) {
        // Null when the item has no parameter for the key.
        return ci.getParameter(ci.getType().getParameterTypeByKey(key)) == null ? null
                : ci.getParameter(ci.getType().getParameterTypeByKey(key)).getValue();
    }

    @Test
    public void pageOfDevicesBecomesItemsWithParametersAndLastUpdated() throws Exception {
        Schema schema = DefaultSchemaTest.load("/com/evvelia/atlas/default-schema.json");
        StringBuilder longNotes = new StringBuilder();
        // 250 digits, longer than the 200 characters the notes are cut to.
        for (int i = 0; i < 250; i++) {
            longNotes.append(i % 10);
        }
        // The header has two name columns, device then rack. Rows with an empty id or id 0 are
        // expected to be dropped, leaving ids 7, 9 and 12. The second kept row has rack_pk 0,
        // blank notes and a fractional second.
        String csv = "device_pk,name,last_changed,serial_no,asset_no,type,service_level,customer,tags,in_service,rack_pk,name,notes\r\n"
                + "7,Café 日本,2024-01-02 03:04:05,SN7,,physical,Production,Zoë,,true,3,Rack A,\"quote \"\"x\"\", comma\"\r\n"
                + ",no id,2024-01-02 03:04:05,,,,,,,,,,\r\n"
                + "0,zero id,2024-01-02 03:04:05,,,,,,,,,,\r\n"
                + "9,db-09,2024-03-01 12:00:00.5,SN9,A9,virtual,,,,false,0,,   \r\n"
                + "12,long,2024-04-01 00:00:00,,,,,,,,,," + longNotes + "\r\n";
        PartialCIList list = new Device42ResponseParser(schema).parseList("D", CSVParser.parse(asReceived(csv), CSVFormat.DEFAULT));

        assertEquals(3, list.size());
        ConfigurationItem first = list.get(0);
        assertEquals(7, first.getStorageId());
        assertEquals("Café 日本", value(first, "view_device_v1_name"));
        assertEquals("Café 日本", first.getDisplayName());
        assertEquals("quote \"x\", comma", value(first, "view_device_v1_notes"));
        assertNull(value(first, "view_device_v1_asset_no"));
        ConfigurationItemParameter rack = (ConfigurationItemParameter) first.getParameter(
                first.getType().getParameterTypeByKey("view_rack_v1_rack_pk"));
        assertEquals(3, rack.getConfigurationItem().getStorageId());
        assertEquals("R", rack.getConfigurationItem().getType().getKey());
        assertEquals("Rack A", rack.getValue());

        ConfigurationItem second = list.get(1);
        assertEquals(9, second.getStorageId());
        // Whitespace-only notes and rack_pk 0 give no parameter, and the fraction of a second is
        // dropped from last_changed.
        assertNull(value(second, "view_device_v1_notes"));
        assertNull(value(second, "view_rack_v1_rack_pk"));
        assertEquals("2024-03-01 12:00:00", value(second, "view_device_v1_last_changed"));
        assertEquals(200, value(list.get(2), "view_device_v1_notes").length());

        // The page's last-updated time is the last row's plus one second.
        Date mostUpdated = list.getMostUpdated(ObjectUtils.dateValue("2024-01-01 00:00:00"));
        // The argument acts as a floor: an earlier date such as 2024-01-01, or null, yields the
        // row-derived time, while the later 2025-01-01 is returned as is.
        assertEquals("2024-04-01 00:00:01", ObjectUtils.formatDate(mostUpdated));
        assertEquals(mostUpdated, list.getMostUpdated(null));
        assertEquals("2025-01-01 00:00:00", ObjectUtils.formatDate(list.getMostUpdated(ObjectUtils.dateValue("2025-01-01 00:00:00"))));
        ConfigurationItemType device = schema.getByKey("D");
        assertEquals(device, first.getType());
    }
}
