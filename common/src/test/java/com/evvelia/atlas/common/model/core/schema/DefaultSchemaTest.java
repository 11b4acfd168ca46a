/*
 * Loads schema JSON resources and checks the SQL that the device type builds from them: count and
 * page requests, the last-updated and single-item where parts, and the reference to the rack type.
 * load() reads a classpath resource as UTF-8 text and parses it with JsonUtil before building the
 * Schema. A second test checks that the v2 file holds the rewritten service types.
 */
package com.evvelia.atlas.common.model.core.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvelia.atlas.common.util.JsonUtil;
import com.evvelia.atlas.common.util.ObjectUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class DefaultSchemaTest {

    public static Schema load(String resource) throws Exception {
        try (InputStream is = DefaultSchemaTest.class.getResourceAsStream(resource)) {
            return new Schema(JsonUtil.jsonStringToMapDonor(IOUtils.toString(is, StandardCharsets.UTF_8)));
        }
    }

    @Test
    public void defaultSchemaGivesTheTypesAndTheirQueries() throws Exception {
        Schema schema = load("/com/evvelia/atlas/default-schema.json");
        List<String> keys = new ArrayList<>();
        // The key list checks the iteration order as well as which types are present, and every
        // type's query must parse without errors.
        for (ConfigurationItemType type : schema) {
            keys.add(type.getKey());
            assertFalse(type.getKey() + " query", type.getQuery().hasErrors());
        }
        assertEquals(Arrays.asList("R", "D", "U", "P", "SN", "IP", "SVC", "SVCD"), keys);

        ConfigurationItemType device = schema.getByKey("D");
        String from = "FROM  view_device_v1 LEFT JOIN view_rack_v1 ON view_rack_v1.rack_pk = view_device_v1.rack_fk ";
        // dateValue parses text in the ObjectUtils pattern. The where part compares the type's
        // last_changed column with that time, formatted the same way and quoted.
        String lastUpdated = device.getLastUpdatedWherePart(ObjectUtils.dateValue("2024-01-02 03:04:05"));
        assertEquals("view_device_v1.last_changed>'2024-01-02 03:04:05'", lastUpdated);
        // With no where part, the count request is SELECT COUNT(*) followed by the from clause. A
        // where part goes in brackets after WHERE, and the exact spacing of the from text is part
        // of the comparison.
        assertEquals("SELECT COUNT(*) " + from, device.getQuery().getCountRequest(null));
        assertEquals("SELECT COUNT(*) " + from + "WHERE  (view_device_v1.last_changed>'2024-01-02 03:04:05') ",
                device.getQuery().getCountRequest(lastUpdated));
        String columns = "SELECT view_device_v1.device_pk, view_device_v1.name, view_device_v1.last_changed, view_device_v1.serial_no, "
                + "view_device_v1.asset_no, view_device_v1.type, view_device_v1.service_level, view_device_v1.customer, "
                + "view_device_v1.tags, view_device_v1.in_service, "
                + "view_rack_v1.rack_pk, view_rack_v1.name, view_device_v1.notes ";
        // getRequest(where, limit, offset) orders by the device primary key and then adds LIMIT
        // and OFFSET, so 1000 and 2000 select rows 2001 to 3000, the third page of 1000.
        assertEquals(columns + from + "ORDER BY view_device_v1.device_pk LIMIT 1000 OFFSET 2000",
                device.getQuery().getRequest(null, 1000, 2000));
        // The single-item where part matches the primary key to the given id, here 7, and the
        // request fetches one row.
        assertEquals(columns + from + "WHERE  (view_device_v1.device_pk=7) ORDER BY view_device_v1.device_pk LIMIT 1 OFFSET 0",
                device.getQuery().getRequest(device.getSingleItemWherePart("7"), 1, 0));

        ReferenceParameterType rack = (ReferenceParameterType) device.getParameterTypeByKey("view_rack_v1_rack_pk");
        assertEquals("R", rack.getConfigurationItemKey());
        // Index 10 is view_rack_v1.rack_pk in the select list, counting from zero at device_pk.
        assertEquals(10, rack.getIdIndex());
        // == checks that the last updated type is the very object stored under that key, not an
        // equal copy.
        assertTrue(device.getLastUpdatedParameterType() == device.getParameterTypeByKey("view_device_v1_last_changed"));
        assertFalse(schema.getByKey("R").hasLastUpdated());
    }

    @Test
    public void v2SchemaHoldsTheRewrittenServiceTypes() throws Exception {
        Schema schema = load("/com/evvelia/atlas/default-schema-v2.json");
        ConfigurationItemType service = schema.getByKey("SVC");
        assertFalse(service.getQuery().hasErrors());
        assertTrue(service.getQuery().getFrom().contains("view_service_v2"));
        // The display name format wraps the parameter key in percent signs.
        assertEquals("%view_service_v2_name%", service.getDisplayName().getFormat());
        assertTrue(schema.getByKey("SVCD").getParameterTypeByKey("view_service_v2_service_pk") instanceof ReferenceParameterType);
    }
}
