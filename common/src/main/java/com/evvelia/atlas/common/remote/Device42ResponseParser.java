/*
 * Turns answers from the CMDB server into model objects. The static helpers read an error text or
 * an IP address out of a JSON answer. parseList walks a CSV answer row by row, skipping the
 * header, and builds one ConfigurationItem per row through parseItem, which builds one parameter
 * per parameter type, either as a simple value or as a reference to another item. The schema given
 * at construction is the one state they share: it supplies the row's type and the types of
 * referenced items, looked up by key.
 */
package com.evvelia.atlas.common.remote;

import com.atlassian.extras.common.log.Logger;
import com.evvelia.atlas.common.model.core.ConfigurationItem;
import com.evvelia.atlas.common.model.core.ConfigurationItemParameter;
import com.evvelia.atlas.common.model.core.Parameter;
import com.evvelia.atlas.common.model.core.SimpleParameter;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.core.schema.ParameterType;
import com.evvelia.atlas.common.model.core.schema.ReferenceParameterType;
import com.evvelia.atlas.common.model.core.schema.Schema;
import com.evvelia.atlas.common.model.core.schema.SimpleParameterType;
import com.evvelia.atlas.common.util.JsonUtil;
import com.evvelia.atlas.common.util.ObjectUtils;
import com.evvelia.atlas.common.util.PartialCIList;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Date;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.StringUtils;

public class Device42ResponseParser {

    private final static Logger.Log log = Logger.getInstance(Device42ResponseParser.class);
    private final static String IP_REQUEST_TAG = "ip";
    private final static String MESSAGE_TAG = "msg";
    /**
     * The longest simple value kept, counted in characters.
     */
    private final static int MAX_VALUE_LENGTH = 200;
    private final static String DETAIL_TAG = "detail";
	
	private final Schema schema;

    public Device42ResponseParser(final Schema schema) {
    	this.schema = schema;
	}

    /**
     * Returns "msg", or "detail" when "msg" is blank; any failure, such as input that is not a
     * JSON object, is rethrown as JsonParseException.
     */
    public static String parseError(JsonElement jsonElement) throws JsonParseException {
        try {
            final JsonObject json = jsonElement.getAsJsonObject();
            String result = JsonUtil.extractString(json, MESSAGE_TAG);
            if(StringUtils.isBlank(result)) {
                result = JsonUtil.extractString(json, DETAIL_TAG);
            }
            return result;
        } catch (Exception ex) {
            throw new JsonParseException("Error parse failed", ex);
        }
    }

    public static String parseIpRequest(JsonElement jsonElement) throws JsonParseException {
        try {
            final JsonObject json = jsonElement.getAsJsonObject();
            return JsonUtil.extractString(json, IP_REQUEST_TAG);
        } catch (Exception ex) {
            throw new JsonParseException("Error parse failed", ex);
        }
    }

	/**
	 * The result's last-updated date comes from the last row parsed, not from the latest date
	 * among the rows.
	 */
	public PartialCIList parseList(String configurationItemTypeKey, CSVParser json) {
		final PartialCIList result = new PartialCIList();
		// Null for an unknown key; every row then fails inside the try below and is only logged.
		final ConfigurationItemType configurationItemType = schema.getByKey(configurationItemTypeKey);
        int row = 0;
		for (CSVRecord line : json) {
            // The first record is the header row.
            if(row == 0) { //skip header
                log.debug("Header: " + line);
            } else {
                try {
                    ConfigurationItem configurationItem = parseItem(configurationItemType, line);
                    if (null != configurationItem) {
                        result.add(configurationItem);

                        if (configurationItemType.hasLastUpdated()) {
                            Date date = configurationItem.getLastUpdatedDate();

                            // store one second past the item's last update time
                            date.setSeconds(date.getSeconds() + 1);
                            result.setLastUpdated(date);
                        }
                    }
                } catch(Exception ex) {
                    // A bad row is logged and skipped; the rows after it are still parsed.
                    log.error("Failed to parse the csv row "  + line.toString() + " for the CI type with key" + configurationItemTypeKey, ex);
                }
            }
            row++;
        }
		return result;
	}

	public ConfigurationItem parseItem(final ConfigurationItemType configurationItemType, CSVRecord line)
            throws UnsupportedEncodingException {
		final ConfigurationItem result = new ConfigurationItem(configurationItemType);
        // The value of the id column, not its position; rows whose id is not positive give null
        // and are left out of the list.
        long idIndex = ObjectUtils.longValue(line.get(configurationItemType.getIdIndex()));

        if(idIndex > 0) {
            result.setStorageId(idIndex);
            for (final ParameterType parameterType : configurationItemType.getParameterTypes()) {
                // A parameter may be null (blank value, disabled reference or no referenced id)
                // and is still passed on.
                final Parameter parameter = parseParameter(line, parameterType);
                result.addParameter(parameter);
            }
            return result;
        } else {
            return null;
        }


	}

	private Parameter parseParameter(final CSVRecord line, final ParameterType parameterType)
            throws UnsupportedEncodingException {
		Parameter result = null;
		// Simple parameters are read whether enabled or not; other parameter types give null.
		if (parameterType instanceof SimpleParameterType) {
			result = parseSimpleParameter(line, (SimpleParameterType) parameterType);
		} else if (parameterType instanceof ReferenceParameterType) {
            if(parameterType.isEnabled()) {
                result = parseReferenceParameter(line, (ReferenceParameterType) parameterType);
            }
		}

		return result;
	}

	private SimpleParameter parseSimpleParameter(CSVRecord line, final SimpleParameterType parameterType)
            throws UnsupportedEncodingException {


        SimpleParameter simpleParameter = null;
        // Repairs UTF-8 text that was decoded as ISO-8859-1: "é" read as "Ã©" turns back into "é".
        String value = new String(line.get(parameterType.getCollectionIndex()).getBytes(Charset.forName("ISO-8859-1")),
                "UTF-8");
        if(StringUtils.isNotBlank(value))
        {
            if(value.length() > MAX_VALUE_LENGTH)
            {
                // Cut after the repair, so a 250-character value keeps its first 200 characters.
                value = value.substring(0, MAX_VALUE_LENGTH);
            }
            simpleParameter = new SimpleParameter(parameterType);
            simpleParameter.setValue(parameterType.renderValue(value));
        }
        return simpleParameter;
	}

	private ConfigurationItemParameter parseReferenceParameter(CSVRecord line, final ReferenceParameterType parameterType)
    {
        ConfigurationItemParameter ciParameter = null;
        final String ciKey = parameterType.getConfigurationItemKey();

        long idIndex = ObjectUtils.longValue(line.get(parameterType.getIdIndex()));

        if(idIndex > 0)
        {
            // The referenced item gets only its type and storage id; its display text, from the
            // column after the id, goes on the parameter.
            final ConfigurationItemType referenceType = schema.getByKey(ciKey);
            final ConfigurationItem ci = new ConfigurationItem(referenceType);
            ci.setStorageId(idIndex);
            ciParameter = new ConfigurationItemParameter(parameterType);
            ciParameter.setConfigurationItem(ci);
            ciParameter.setValue(parameterType.renderCsvRow(line));
        }
        else
        {
            log.debug("ciKey: " + ciKey);
            // A reference whose id is not positive gives no parameter.
            return null;
        }
        return ciParameter;
	}

}
