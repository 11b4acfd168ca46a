package com.evvelia.atlas.common.model.core;

import com.evvelia.atlas.common.model.core.schema.ParameterType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parameter that refers to another configuration item. Its value is the text shown for the
 * reference.
 */
public class ConfigurationItemParameter extends Parameter {
    private static final Pattern REFERENCE_TERM = Pattern.compile("^\\{ref:(\\d+)}$");

    private ConfigurationItem configurationItem;

    public ConfigurationItemParameter(ParameterType type) {
        super(type);
    }

    public ConfigurationItem getConfigurationItem() {
        return configurationItem;
    }

    public void setConfigurationItem(ConfigurationItem configurationItem) {
        this.configurationItem = configurationItem;
    }

    /**
     * A term "{ref:<storage id>}" matches the referenced item's storage id, as in the stored
     * search. Any other term is checked against the value.
     */
    @Override
    public boolean checkParameterFilterValue(String filterValue) {
        Matcher matcher = filterValue == null ? null : REFERENCE_TERM.matcher(filterValue);
        if (matcher != null && matcher.find()) {
            return configurationItem != null
                    && Long.toString(configurationItem.getStorageId()).equals(matcher.group(1));
        }
        return super.checkParameterFilterValue(filterValue);
    }
}
