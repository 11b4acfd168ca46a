/*
 * Turns Device42 replies into model objects: two static helpers read one string field from a JSON
 * reply, and an instance bound to a Schema converts the records of a DOQL CSV result into
 * ConfigurationItem objects. parseList walks the records, treats the first as a header, and hands
 * each later one to parseItem, which reads the row's id and then builds one parameter per
 * parameter type through parseParameter. Column positions come from the item and parameter types,
 * so the CSV columns must match what those types expect. A row that fails is logged and left out,
 * and parsing goes on.
 */
package com.evvelia.atlas.common.remote;

import com.atlassian.extras.common.log.Logger;
import com.evvelia.atlas.common.model.core.ConfigurationItem;
import com.evvelia.atlas.common.model.core.ConfigurationItemParameter;
import com.evvelia.atlas.common.model.core.MultiConfigurationItemParameter;
import com.evvelia.atlas.common.model.core.Parameter;
import com.evvelia.atlas.common.model.core.SimpleParameter;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.core.schema.MultiReferenceParameterType;
import com.evvelia.atlas.common.model.core.schema.ParameterType;
import com.evvelia.atlas.common.model.core.schema.ReferenceParameterType;
import com.evvelia.atlas.common.model.core.schema.Schema;
import com.evvelia.atlas.common.model.core.schema.SimpleParameterType;
import com.evvelia.atlas.common.util.JsonUtil;
import com.evvelia.atlas.common.util.ObjectUtils;
import com.evvelia.atlas.common.util.PartialCIList;
import com.evvelia.atlas.common.util.ValuesHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.StringUtils;

/**
 * Holds only the schema, so one instance can parse any item type defined in it.
 */
public class Device42ResponseParser {

    private static final Logger.Log log = Logger.getInstance(Device42ResponseParser.class);
    private static final String IP_REQUEST_TAG = "ip";
    private static final String MESSAGE_TAG = "msg";
    // longer simple values are truncated to this length
    private static final int MAX_VALUE_LENGTH = 200;
    private static final String DETAIL_TAG = "detail";

    private final Schema schema;

    public Device42ResponseParser(Schema schema) {
        this.schema = schema;
    }

    /**
     * Reads the server's error text from the "msg" field, or from "detail" when "msg" is blank, so
     * either error body shape yields a message. A non-object element or any other failure is
     * rethrown as JsonParseException with the cause kept.
     */
    public static String parseError(JsonElement jsonElement) throws JsonParseException {
        try {
            JsonObject json = jsonElement.getAsJsonObject();
            String message = JsonUtil.extractString(json, MESSAGE_TAG);
            if (StringUtils.isBlank(message)) {
                message = JsonUtil.extractString(json, DETAIL_TAG);
            }
            return message;
        } catch (Exception e) {
            throw new JsonParseException("Error parse failed", e);
        }
    }

    /**
     * Pulls the "ip" field from a suggest-IP reply; as in parseError, any failure, including a
     * non-object element, becomes a JsonParseException.
     */
    public static String parseIpRequest(JsonElement jsonElement) throws JsonParseException {
        try {
            JsonObject json = jsonElement.getAsJsonObject();
            return JsonUtil.extractString(json, IP_REQUEST_TAG);
        } catch (Exception e) {
            throw new JsonParseException("Error parse failed", e);
        }
    }

    /**
     * Expects the first CSV record to be the header row, so callers must request the header or the
     * first data row is lost. The item type is looked up once and shared by every row.
     */
    public PartialCIList parseList(String configurationItemTypeKey, CSVParser parser) {
        PartialCIList result = new PartialCIList();
        final ConfigurationItemType configurationItemType = schema.getByKey(configurationItemTypeKey);
        int row = 0;
        for (CSVRecord record : parser) {
            // Record 0 is only logged, never parsed.
            if (row == 0) {
                log.debug("Header: " + record);
            } else {
                try {
                    ConfigurationItem configurationItem = parseItem(configurationItemType, record);
                    // parseItem returns null for rows whose id is not positive, and those rows are
                    // skipped without a log entry.
                    if (configurationItem != null) {
                        result.add(configurationItem);
                        // For types with a last-updated column the list's marker is overwritten on
                        // every added row, so it ends as the last added row's date plus one
                        // second, which is not necessarily the newest date.
                        if (configurationItemType.hasLastUpdated()) {
                            Date date = configurationItem.getLastUpdatedDate();
                            // Date normalises seconds past 59, so 10:15:59 becomes 10:16:00; the
                            // returned Date is modified in place. The item is already in the list
                            // here, so a failure on this step keeps the item and skips only the
                            // marker.
                            date.setSeconds(date.getSeconds() + 1);
                            result.setLastUpdated(date);
                        }
                    }
                } catch (Exception ex) {
                    log.error("Failed to parse the csv row " + record.toString() + " for the CI type with key" + configurationItemTypeKey, ex);
                }
            }
            row++;
        }

        return result;
    }

    /**
     * Returns an item only when the id column holds a positive number, otherwise null. Parameters
     * are added in the order of the type's parameter types, and parseParameter's result is passed
     * on even when it is null.
     */
    public ConfigurationItem parseItem(ConfigurationItemType configurationItemType, CSVRecord record) throws UnsupportedEncodingException {
        ConfigurationItem result = new ConfigurationItem(configurationItemType);
        long idIndex = ObjectUtils.longValue(record.get(configurationItemType.getIdIndex()));
        if (idIndex > 0) {
            result.setStorageId(idIndex);
            for (ParameterType parameterType : configurationItemType.getParameterTypes()) {
                Parameter parameter = parseParameter(record, parameterType);
                result.addParameter(parameter);
            }
            return result;
        }
        return null;
    }

    /**
     * Simple parameters are always read, reference and multi-reference ones only when enabled, and
     * any other kind yields null.
     */
    private Parameter parseParameter(CSVRecord record, ParameterType parameterType) throws UnsupportedEncodingException {
        Parameter result = null;
        if (parameterType instanceof SimpleParameterType) {
            result = parseSimpleParameter(record, (SimpleParameterType) parameterType);
        } else if (parameterType instanceof ReferenceParameterType) {
            if (parameterType.isEnabled()) {
                result = parseReferenceParameter(record, (ReferenceParameterType) parameterType);
            }
        } else if (parameterType instanceof MultiReferenceParameterType) {
            if (parameterType.isEnabled()) {
                result = parseMultiReferenceParameter(record, (MultiReferenceParameterType)parameterType);
            }
        }
        return result;
    }

    private SimpleParameter parseSimpleParameter(CSVRecord record, SimpleParameterType parameterType) throws UnsupportedEncodingException {
        SimpleParameter simpleParameter = null;
        // Encodes the cell as ISO-8859-1 and decodes those bytes as UTF-8, which restores UTF-8
        // text that was read as Latin-1, for example "Ã©" becomes "é". Characters that ISO-8859-1
        // cannot encode turn into '?' before decoding.
        String value = new String(record.get(parameterType.getCollectionIndex()).getBytes(Charset.forName("ISO-8859-1")), "UTF-8");
        // Blank or whitespace-only cells give no parameter.
        if (StringUtils.isNotBlank(value)) {
            // Truncation counts characters after decoding, so a 250-character value keeps its
            // first 200.
            if (value.length() > MAX_VALUE_LENGTH) {
                value = value.substring(0,MAX_VALUE_LENGTH);
            }
            simpleParameter = new SimpleParameter(parameterType);
            simpleParameter.setValue(parameterType.renderValue(value));
        }
        return simpleParameter;
    }

    /**
     * Builds a reference holding a stub item of the referenced type with only its storage id set,
     * read from the parameter's id column; the shown value comes from renderCsvRow over the whole
     * row. A non-positive id gives null.
     */
    private ConfigurationItemParameter parseReferenceParameter(CSVRecord record, ReferenceParameterType parameterType) {
        ConfigurationItemParameter ciParameter = null;
        final String ciKey = parameterType.getConfigurationItemKey();
        long idIndex = ObjectUtils.longValue(record.get(parameterType.getIdIndex()));
        if (idIndex > 0) {
            // The referenced type is looked up by key in this parser's schema once for each row.
            ConfigurationItemType referenceConfigurationItemType = this.schema.getByKey(ciKey);
            ConfigurationItem configurationItem = new ConfigurationItem(referenceConfigurationItemType);
            configurationItem.setStorageId(idIndex);
            ciParameter = new ConfigurationItemParameter(parameterType);
            ciParameter.setConfigurationItem(configurationItem);
            ciParameter.setValue(parameterType.renderCsvRow(record));
        } else {
            log.debug("ciKey: " + ciKey);
            return null;
        }

        return ciParameter;
    }

    /**
     * Stores the raw ids cell as the value, then replaces it with the list form when ValuesHelper
     * finds at least one id, so ids 3 and 7 are stored as "[3, 7]". A cell that throws while
     * parsing logs the key and gives null.
     */
    private MultiConfigurationItemParameter parseMultiReferenceParameter(CSVRecord record, MultiReferenceParameterType parameterType) {
        MultiConfigurationItemParameter result = new MultiConfigurationItemParameter(parameterType);
        final String ciKey = parameterType.getConfigurationItemKey();
        try {
            // Set before parsing so a cell that yields no ids still keeps its raw text.
            result.setValue(record.get(parameterType.getIdsIndex()));
            List<Integer> ids = ValuesHelper.getIdsListFromString(record.get(parameterType.getIdsIndex()));
            if (ids != null && !ids.isEmpty()) {
                result.setValue(ids.toString());
            }
        } catch (Exception e) {
            log.error("Failed to parse multireference parameter with key: " + ciKey);
            return null;
        }
        log.debug("ciKey: " + ciKey);
        return result;
    }

}
