package com.evvelia.atlas.common.model.core.schema;

import com.evvelia.atlas.common.model.core.ConfigurationItem;
import com.evvelia.atlas.common.model.core.Parameter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Display name pattern of an item type. Each "%parameter key%" in the format is replaced by the
 * item's value of that parameter, e.g. "%view_device_v1_name% (%view_device_v1_serial_no%)".
 */
public class ConfigurationItemDisplayName {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([A-Za-z0-9_]+)%");

    private final String format;

    public ConfigurationItemDisplayName(String format) {
        this.format = format;
    }

    /**
     * The pattern of the legacy item types, which all had a "name" parameter.
     */
    public static ConfigurationItemDisplayName createSimpleDisplayName() {
        return new ConfigurationItemDisplayName("%name%");
    }

    public String getFormat() {
        return format;
    }

    /**
     * A parameter the item lacks is rendered as empty text. A null format renders null.
     */
    public String render(ConfigurationItem configurationItem) {
        if (format == null) {
            return null;
        }
        Matcher matcher = PLACEHOLDER.matcher(format);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = "";
            ParameterType parameterType = configurationItem.getType().getParameterTypeByKey(matcher.group(1));
            if (parameterType != null) {
                Parameter parameter = configurationItem.getParameter(parameterType);
                if (parameter != null && parameter.getValue() != null) {
                    value = parameter.getValue();
                }
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString().trim();
    }

    @Override
    public String toString() {
        return format;
    }
}
