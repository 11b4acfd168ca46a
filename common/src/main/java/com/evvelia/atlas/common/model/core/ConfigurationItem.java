package com.evvelia.atlas.common.model.core;

import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.core.schema.ParameterType;
import com.evvelia.atlas.common.model.core.schema.SimpleParameterType;
import com.evvelia.atlas.common.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Holds one item of a schema type as parameters keyed by parameter type key, in insertion order.
 * Adding a second parameter with the same key merges both into a MultiParameter. Iteration returns
 * a copy sorted by view weight. A ConfigurationItemFilter either removes parameters that are
 * switched off (apply) or checks every parameter against its filter (check).
 */
public class ConfigurationItem implements Iterable<Parameter> {
    private ConfigurationItemType type;
    /**
     * The helper uses storageId rather than id for lookups and option keys.
     */
    private long id;
    private long storageId;
    /**
     * New items start as ACTIVE until setActivityState changes them.
     */
    private ConfigurationItemState activityState = ConfigurationItemState.ACTIVE;
    /**
     * A LinkedHashMap, so items with equal view weight keep insertion order after the stable sort
     * in getOrderedParameters.
     */
    private Map<String, Parameter> parameters = new LinkedHashMap<String, Parameter>();

    public ConfigurationItem(final @Nonnull ConfigurationItemType type) {
        if (type == null) {
            throw new NullPointerException("Type cannot be null");
        }
        this.type = type;
    }

    public Date getLastUpdatedDate() {
        // Returns null if the type has no last-updated parameter or this item lacks that
        // parameter; otherwise the date is converted from the parameter's raw value.
        if (type.hasLastUpdated()) {
            SimpleParameterType lastUpdatedParameterType = type.getLastUpdatedParameterType();
            if (lastUpdatedParameterType != null) {
                final Parameter parameter = getParameter(lastUpdatedParameterType);
                if (parameter == null) {
                    return null;
                }
                return ObjectUtils.dateValue(parameter.getValue());
            }
        }
        return null;
    }

    public void addParameter(final Parameter parameter) {
        if (parameter == null) {
            return;
        }

        final ParameterType parameterType = parameter.getType();
        // With two parameters of key P, the first is wrapped in a new MultiParameter that replaces
        // it in the map and the second is appended to it; a third is appended to that same
        // MultiParameter.
        if (parameters.containsKey(parameterType.getKey())) {
            MultiParameter existMultiParameter = null;
            final Parameter existParameter = parameters.get(parameterType.getKey());
            if (existParameter instanceof MultiParameter) {
                existMultiParameter = (MultiParameter)existParameter;
            }
            else {
                existMultiParameter = new MultiParameter(parameterType);
                existMultiParameter.addParameter(existParameter);
                parameters.put(parameterType.getKey(), existMultiParameter);
            }

            existMultiParameter.addParameter(parameter);
        }
        else {
            parameters.put(parameterType.getKey(), parameter);
        }
    }

    public ConfigurationItemType getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public long getStorageId() {
        return storageId;
    }

    public void setStorageId(final long storageId) {
        this.storageId = storageId;
    }

    public String getDisplayName() {
        // The name comes from the type's display-name template rendered against this item, so it
        // reflects the parameters present, including any removed by a filter.
        return type.getDisplayName().render(this);
    }

    public Parameter getParameter(final @Nonnull ParameterType parameterType) {
        return parameters.get(parameterType.getKey());
    }

    public boolean isActive() {
        return activityState == ConfigurationItemState.ACTIVE;
    }

    public ConfigurationItemState getActivityState() {
        return activityState;
    }

    public void setActivityState(final ConfigurationItemState activityState) {
        this.activityState = activityState;
    }

    private List<Parameter> getOrderedParameters() {
        final List<Parameter> sortedList = new ArrayList<Parameter>(parameters.values());
        Collections.sort(sortedList, new Comparator<Parameter>() {
            @Override
            public int compare(Parameter type1, Parameter type2) {
                if (type1 == null || type1.getType() == null) {
                    return 1;
                }
                else if (type2 == null || type2.getType() == null) {
                    return 2;
                }

                return Integer.compare(type1.getType().getViewWeight(), type2.getType().getViewWeight());
            }
        });
        return sortedList;
    }

    @Override
    public Iterator<Parameter> iterator() {
        // Each call sorts a new list, so changes made through the iterator do not reach the
        // parameter map.
        return getOrderedParameters().iterator();
    }

    public void applyConfigurationItemFilter(final ConfigurationItemFilter ciFilter) {
        if (ciFilter != null) {
            for (ParameterFilter parameterFilter : ciFilter) {
                // Removal happens in place and cannot be undone; the helper applies it to items
                // before caching them.
                if (!parameterFilter.isSwitchedOn()) {
                    parameters.remove(parameterFilter.getType().getKey());
                }
            }
        }
    }

    /**
     * ciFilter must be non-null here, unlike applyConfigurationItemFilter; a filter with no
     * parameter filters passes every item.
     */
    public boolean checkConfigurationItemFilter(final ConfigurationItemFilter ciFilter) {
        for (ParameterFilter parameterFilter : ciFilter) {
            // A missing parameter is passed as null, so each parameter filter decides whether
            // absence passes.
            Parameter parameter = getParameter(parameterFilter.getType());
            if (!parameterFilter.checkParameter(parameter)) {
                return false;
            }
        }

        return true;
    }
}
