/*
 * Checks that validating a configuration item type reports each faulty field under its own key in
 * the error JSON, with parameter errors nested under parameterTypes. It also checks that the DOQL
 * query parser rejects queries it cannot page. Error texts come from a resolver stub that returns
 * the message key itself, so assertions compare plain keys with the shared prefix.
 */
package com.evvelia.atlas.common.model.core.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.sal.api.message.I18nResolver;
import com.evvelia.atlas.common.model.serialization.JsonParameters;
import com.evvelia.atlas.common.model.serialization.MapDonor;
import com.evvelia.atlas.common.util.D42Exception;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class SchemaValidationTest {

    /**
     * Returns the key unchanged, or with a colon and the first argument appended, so expected
     * messages are just PREFIX plus the key.
     */
    static final I18nResolver I18N = new I18nResolver() {
        public String getText(String key) {
            return key;
        }

        public String getText(String key, Serializable... arguments) {
            return key + ":" + arguments[0];
        }
    };

    private static final String PREFIX = "com.evvelia.atlas.page.configuration.";

    /**
     * Builds a raw parameter map with valueType, key, a derived name and viewWeight 1. The more
     * argument holds alternating String keys and values, e.g. ("collectionIndex", "-1"), which are
     * added or override these.
     */
    private static Map<String, Object> parameter(String key, String valueType, Object... more) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("valueType", valueType);
        result.put("key", key);
        result.put("name", "Name of " + key);
        result.put("viewWeight", "1");
        for (int i = 0; i < more.length; i += 2) {
            result.put((String) more[i], more[i + 1]);
        }
        return result;
    }

    @Test
    public void typeAndParameterErrorsLandUnderTheirKeys() {
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("name", parameter("name", "SIMPLE", "collectionIndex", "-1"));
        parameters.put("rack", parameter("rack", "REFERENCE", "idIndex", "x"));
        Map<String, Object> type = new LinkedHashMap<>();
        type.put("key", "D");
        type.put("name", "Device");
        type.put("query", "SELECT a.id, a.name FROM a");
        // Each field here carries one bad value: idIndex is not a number, the query has no ORDER
        // BY, and requiredIndexes holds a negative entry. collectionWeight 10 is valid and must
        // produce no error, while pluralName and linkComponent are left out to get blank errors.
        type.put("idIndex", "zero");
        type.put("collectionWeight", "10");
        type.put("displayName", "%name%");
        type.put("requiredIndexes", "1, -2");
        type.put("parameterTypes", parameters);

        // An existing type with the same key D makes the key fail the uniqueness check.
        ConfigurationItemType existing = new ConfigurationItemType();
        existing.setKey("D");
        JsonParameters errors = new JsonParameters();
        new ConfigurationItemType(new MapDonor(type)).validate(I18N, errors, new Schema(Collections.singletonList(existing)));
        // Parameter errors are read from the nested JSON only after this call.
        errors.storeNestedErrors();

        assertTrue(errors.hasErrors());
        JsonObject fields = errors.getJsonObject().getAsJsonObject("errors");
        assertEquals(PREFIX + "key.error.unique", fields.get("key").getAsString());
        assertEquals(PREFIX + "pluralname.error.blank", fields.get("pluralName").getAsString());
        assertEquals(PREFIX + "linkcomponent.error.blank", fields.get("linkComponent").getAsString());
        assertEquals(PREFIX + "query.error.noorderby", fields.get("query").getAsString());
        assertEquals(PREFIX + "idindex.error.format", fields.get("idIndex").getAsString());
        assertFalse(fields.has("collectionWeight"));
        assertEquals(PREFIX + "requiredindexes.error.format", fields.get("requiredIndexes").getAsString());
        // Nested path: errors, parameterTypes, errors, then each parameter key with its own errors
        // object.
        JsonObject parameterErrors = fields.getAsJsonObject("parameterTypes").getAsJsonObject("errors");
        assertEquals(PREFIX + "parameter.simple.collectionindex.error.negative",
                parameterErrors.getAsJsonObject("name").getAsJsonObject("errors").get("collectionIndex").getAsString());
        JsonObject rackErrors = parameterErrors.getAsJsonObject("rack").getAsJsonObject("errors");
        assertEquals(PREFIX + "parameter.references.confitemkey.error.blank", rackErrors.get("configurationItemKey").getAsString());
        assertEquals(PREFIX + "parameter.references.idindex.error.format", rackErrors.get("idIndex").getAsString());
    }

    @Test
    public void queryParserRefusesWhatItCannotPage() throws D42Exception {
        // Each pair maps a query to the suffix of the error it must yield, e.g. LIMIT gives
        // usedtoken, a nested SELECT gives selectinside and ORDER without BY gives byorder.
        String[][] cases = {
                {"SELECT a.id FROM a ORDER BY a.id LIMIT 10", "usedtoken"},
                {"SELECT a.id FROM a WHERE a.id IN ( SELECT b.id FROM b ) ORDER BY a.id", "selectinside"},
                {"SELECT a.id FROM a ORDER a.id", "byorder"},
                {"SELECT a.id FROM a GROUP BY a.id ORDER BY a.id", "unsupportedtoken"},
                {"FROM a ORDER BY a.id", "frominside"},
                {"SELECT FROM a ORDER BY a.id", "nocolumns"},
        };
        for (String[] c : cases) {
            ConfigurationItemType.DOQLQuery query = new ConfigurationItemType.DOQLQuery(c[0]);
            assertEquals(c[0], PREFIX + "query.error." + c[1], query.getErrorMessage(I18N));
        }
        // Lower-case keywords are accepted.
        assertFalse(new ConfigurationItemType.DOQLQuery("select a.id from a order by a.id").hasErrors());
        ParameterType duplicate = ParameterType.createParameter(new MapDonor(parameter("name", "SIMPLE", "collectionIndex", "1")));
        ConfigurationItemType owner = new ConfigurationItemType();
        // The parameter is validated after being added to its owner, and the test expects its key
        // to be reported as not unique.
        owner.addParameterType(duplicate);
        JsonParameters errors = new JsonParameters();
        duplicate.validate(I18N, errors, owner);
        assertEquals(PREFIX + "parameter.key.error.unique",
                errors.getJsonObject().getAsJsonObject("errors").get("key").getAsString());
    }
}
