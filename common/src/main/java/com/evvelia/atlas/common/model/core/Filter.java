package com.evvelia.atlas.common.model.core;

import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stored choice of item types and parameter filters for one scope. The scope is a pair of
 * ids: in Jira the project and the custom field, in Confluence the space and a named filter. The
 * pair (0, 0) is the global default, and first level 0 with another second level is a template.
 */
public class Filter implements Iterable<ConfigurationItemFilter> {
    private final D42DataManager dataManager;
    private int filterId;
    private long firstLevelId;
    private long secondLevelId;
    private String name;
    private final Map<String, ConfigurationItemFilter> configurationItemFilters = new LinkedHashMap<String, ConfigurationItemFilter>();

    public Filter(D42DataManager dataManager, long firstLevelId, long secondLevelId, String name) {
        this.dataManager = dataManager;
        this.firstLevelId = firstLevelId;
        this.secondLevelId = secondLevelId;
        this.name = name;
    }

    /**
     * The global filter with every collectable type at its defaults.
     */
    public static Filter createDefaultFilter(D42DataManager dataManager) {
        Filter filter = new Filter(dataManager, 0, 0, null);
        filter.fillDefaults();
        return filter;
    }

    /**
     * Adds the default filter of every collectable type that has none yet.
     */
    public void fillDefaults() {
        for (ConfigurationItemType type : dataManager.getCollectableSchema()) {
            if (!configurationItemFilters.containsKey(type.getKey())) {
                setConfigurationItemFilter(ConfigurationItemFilter.createDefaultConfigurationItemFilter(type));
            }
        }
    }

    public int getFilterId() {
        return filterId;
    }

    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    public long getFirstLevelId() {
        return firstLevelId;
    }

    public void setFirstLevelId(long firstLevelId) {
        this.firstLevelId = firstLevelId;
    }

    public long getSecondLevelId() {
        return secondLevelId;
    }

    public void setSecondLevelId(long secondLevelId) {
        this.secondLevelId = secondLevelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ConfigurationItemFilter getConfigurationItemFilter(ConfigurationItemType type) {
        return configurationItemFilters.get(type.getKey());
    }

    /**
     * Replaces the filter held for the same type.
     */
    public void setConfigurationItemFilter(ConfigurationItemFilter configurationItemFilter) {
        configurationItemFilters.put(configurationItemFilter.getType().getKey(), configurationItemFilter);
    }

    /**
     * True when no item type filter has a filter expression; the type switches do not count.
     */
    public boolean isPrimitive() {
        for (ConfigurationItemFilter configurationItemFilter : configurationItemFilters.values()) {
            if (!configurationItemFilter.isPrimitive()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Iterator<ConfigurationItemFilter> iterator() {
        return new ArrayList<ConfigurationItemFilter>(configurationItemFilters.values()).iterator();
    }
}
