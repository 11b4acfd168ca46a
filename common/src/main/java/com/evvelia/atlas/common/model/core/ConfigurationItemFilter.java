/*
 * Holds, for one configuration item type, an on/off switch and a map of per-parameter filters
 * keyed by parameter type key, and writes and reads them through the ParameterAcceptor and
 * ParameterDonor serialization. The factory method and fillDefaults add a filter for each enabled
 * parameter type that lacks one, while the constructors start with no filters. Iteration and
 * saving go through a freshly sorted copy ordered by view weight, whereas toString walks the map
 * in insertion order. loadFromDonor and fillDefaults read the held type, so it must be set before
 * either is called.
 */
package com.evvelia.atlas.common.model.core;

import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.core.schema.ParameterType;
import com.evvelia.atlas.common.model.serialization.ParameterAcceptor;
import com.evvelia.atlas.common.model.serialization.ParameterDonor;
import com.evvelia.atlas.common.model.serialization.Parameterizable;
import com.evvelia.atlas.common.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * On/off switch for one CI type plus per-parameter filters keyed by parameter type key.
 */
public class ConfigurationItemFilter implements Iterable<ParameterFilter>, Parameterizable {
    /**
     * Keys used by saveToAcceptor, loadFromDonor and clear, so renaming one changes where values
     * are written, read and removed.
     */
    public static final String TYPE_TOKEN = "type";
    public static final String SWITCHED_ON_TOKEN = "switchedOn";
    public static final String PARAMETER_FILTERS_TOKEN = "parameterFilters";

    /**
     * Not written by saveToAcceptor or read by loadFromDonor; it is only reachable through its
     * getter, its setter and toString, and it is 0 until set.
     */
    private int configurationItemFilterId;
    private ConfigurationItemType type;
    private boolean switchedOn;
    /**
     * At most one filter per parameter key, and the LinkedHashMap keeps insertion order, which
     * toString relies on.
     */
    private Map<String, ParameterFilter> parameterFilters;

    /**
     * Switched on according to the type's default, with filters added for every enabled parameter
     * type.
     */
    public static ConfigurationItemFilter createDefaultConfigurationItemFilter(final ConfigurationItemType configurationItemType) {
        ConfigurationItemFilter configurationItemFilter = new ConfigurationItemFilter(configurationItemType);
        configurationItemFilter.setSwitchedOn(configurationItemType.isDefaultFilterEnabled());
        // The constructor has already set the type, which fillDefaults reads.
        configurationItemFilter.fillDefaults();
        return configurationItemFilter;
    }


    public ConfigurationItemFilter(final @Nonnull ConfigurationItemType type) {
        // The type's default switch is read at once, so a null type throws a NullPointerException
        // here.
        this(type, type.isDefaultFilterEnabled());
    }

    public ConfigurationItemFilter(final ConfigurationItemType type, final boolean switchedOn) {
        this.type = type;
        this.switchedOn = switchedOn;
        // Starts empty, and no defaults are filled in here.
        this.parameterFilters = new LinkedHashMap<String, ParameterFilter>();
    }

    public ConfigurationItemType getType() {
        return type;
    }

    public void setType(final ConfigurationItemType type) {
        this.type = type;
    }

    public boolean isSwitchedOn() {
        return switchedOn;
    }

    public void setSwitchedOn(final boolean switchedOn) {
        this.switchedOn = switchedOn;
    }

    public ParameterFilter getParameterFilter(final @Nonnull ParameterType parameterType) {
        // Returns null when no filter is held for that key, for example for a disabled parameter
        // type after fillDefaults.
        return parameterFilters.get(parameterType.getKey());
    }

    /**
     * Replaces any filter already held for the same parameter key. Null is ignored.
     */
    public void setParameterFilter(final ParameterFilter parameterFilter) {
        if (parameterFilter != null) {
            // The key comes from the filter's own type, so a filter whose getType returns null
            // throws a NullPointerException here.
            parameterFilters.put(parameterFilter.getType().getKey(), parameterFilter);
        }
    }

    /**
     * Also true when there are no parameter filters.
     */
    public boolean isPrimitive() {
        // Example: with filters a (primitive) and b (not primitive), the loop returns false at b.
        for (ParameterFilter paramFilter : parameterFilters.values()) {
            if (!paramFilter.isPrimitive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sorted by ascending view weight. The sort is stable, so ties keep insertion order.
     */
    private List<ParameterFilter> getSortedParameterFilters() {
        // Sorting a copy leaves the map's order untouched, and changes to the returned list do not
        // affect the held filters.
        List<ParameterFilter> sortedList = new ArrayList<ParameterFilter>(parameterFilters.values());
        Collections.sort(sortedList, new Comparator<ParameterFilter>() {
            @Override
            public int compare(ParameterFilter type1, ParameterFilter type2) {
                if (type1 == null || type1.getType() == null) {
                    return 1;
                }
                else if (type2 == null || type2.getType() == null) {
                    return 2;
                }

                // Integer.compare avoids overflow from subtracting weights; weights 3 and 7 give a
                // negative result, so weight 3 comes first.
                return Integer.compare(type1.getType().getViewWeight(), type2.getType().getViewWeight());
            }
        });
        return sortedList;
    }

    @Override
    public Iterator<ParameterFilter> iterator() {
        // Each call builds and sorts a new list, so removing through this iterator does not change
        // the held filters.
        return getSortedParameterFilters().iterator();
    }

    @Override
    public void saveToAcceptor(ParameterAcceptor output) {
        // The type is written both through its own saveToAcceptor and as parameters, all under the
        // child object for its key.
        final ParameterAcceptor serializedType = output.generateChildAcceptorObject(TYPE_TOKEN);
        type.saveToAcceptor(serializedType);
        serializedType.addParameters(type);

        output.addParameter(SWITCHED_ON_TOKEN, isSwitchedOn());

        final ParameterAcceptor serializedParameterFilters = output.generateChildAcceptorObject(PARAMETER_FILTERS_TOKEN);
        for (ParameterFilter parameterFilter : this) {
            // Each filter is nested under its parameter key, written in view-weight order because
            // the loop uses this class's iterator.
            final ParameterAcceptor serializedParameterFilter = serializedParameterFilters.generateChildAcceptorObject(parameterFilter.getType().getKey());
            parameterFilter.saveToAcceptor(serializedParameterFilter);
        }
    }

    @Override
    public void loadFromDonor(ParameterDonor input) {
        // A missing switch value falls back to the type's default.
        switchedOn = ObjectUtils.booleanValue(input.get(SWITCHED_ON_TOKEN), type.isDefaultFilterEnabled());
        // Uses the held type both for the switch default and for resolving keys, so the type must
        // be set before loading.
        final ParameterDonor parameterFiltersDonor = input.extractNestedObject(PARAMETER_FILTERS_TOKEN);
        // When the nested object is present, only its listed keys are loaded. Enabled parameters
        // not listed get no filter, and keys the type no longer defines are skipped. Loaded
        // filters are merged into any existing ones.
        if (parameterFiltersDonor != null) {
            for (String key : parameterFiltersDonor.keys()) {
                ParameterType parameterType = type.getParameterTypeByKey(key);
                if (parameterType == null) {
                    continue;
                }
                final ParameterDonor parameterFilterDonor = parameterFiltersDonor.extractNestedObject(key);
                // A fresh filter replaces whatever was held under this key, and its settings come
                // only from the donor.
                final ParameterFilter parameterFilter = new ParameterFilter(parameterType);
                parameterFilter.loadFromDonor(parameterFilterDonor);
                parameterFilters.put(parameterType.getKey(), parameterFilter);
            }
        }
        else {
            // Defaults apply only when the nested object is entirely absent.
            fillDefaults();
        }
    }

    @Override
    public void clear(ParameterAcceptor output) {
        // Removes only the three top-level keys that saveToAcceptor writes.
        output.removeParameter(TYPE_TOKEN);
        output.removeParameter(SWITCHED_ON_TOKEN);
        output.removeParameter(PARAMETER_FILTERS_TOKEN);
    }

    public int getConfigurationItemFilterId() {
        return configurationItemFilterId;
    }

    public void setConfigurationItemFilterId(int configurationItemFilterId) {
        this.configurationItemFilterId = configurationItemFilterId;
    }

    /**
     * Adds filters only for enabled parameter types that have none yet. Existing filters keep
     * their settings.
     */
    public void fillDefaults() {
        // Walks the type's parameter types in their order, so new filters are appended in that
        // order. Example: a enabled, b disabled, c enabled with a filter already held, so only a
        // gets a new filter.
        for (ParameterType parameterType : type.getParameterTypes()) {
            if (!parameterFilters.containsKey(parameterType.getKey()) && parameterType.isEnabled()) {
                ParameterFilter parameterFilter = new ParameterFilter(parameterType);
                // A new filter's switch uses the parameter type's view default, not the item
                // type's filter default.
                parameterFilter.setSwitchedOn(parameterType.isDefaultFilterViewEnabled());
                setParameterFilter(parameterFilter);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // The type's key is read here, so a null type throws a NullPointerException.
        result.append("{type = ")
                .append(type.getKey())
                .append(", configurationItemFilterId = ")
                .append(configurationItemFilterId)
                .append(", switchedOn = ")
                .append(switchedOn);
        result.append(", parameterFilters = {");
        if (parameterFilters != null) {
            boolean firstValue = true;
            // Lists filters in insertion order, not view-weight order.
            for (ParameterFilter parameterFilter : parameterFilters.values()) {
                if (firstValue) {
                    firstValue = false;
                } else {
                    result.append(", ");
                }
                // Each entry prints as the parameter key, an equals sign and the filter's own
                // toString.
                result.append(parameterFilter.getType().getKey()).append("=")
                        .append(parameterFilter);
            }
        }
        result.append("}}");
        return result.toString();
    }
}
