/*
 * Moves filter settings stored as flat plugin-settings entries, one settings namespace per pair of
 * first- and second-level ids, into Filter objects saved through the data manager. Subclasses
 * supply the id pairs. For each pair, updateFilters reads the old entries through D42FilterInfo. A
 * pair is migrated only when those entries hold some restriction and the saved Filter is still
 * primitive with every item filter switched on. It then builds a default Filter, copies the flags
 * and values onto the item filters of four schema type keys, saves it and clears the old entries,
 * while a failure for one pair is logged and the loop goes on to the next.
 */
package com.evvelia.atlas.common.job.upgrade.v26;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.evvelia.atlas.common.job.D42PluginUpgradeTask;
import com.evvelia.atlas.common.job.upgrade.AbstractUpgradeExecutor;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.model.core.ConfigurationItemFilter;
import com.evvelia.atlas.common.model.core.Filter;
import com.evvelia.atlas.common.model.core.ParameterFilter;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.core.schema.ParameterType;
import com.evvelia.atlas.common.model.core.schema.Schema;
import com.evvelia.atlas.common.model.serialization.ParameterAcceptor;
import com.evvelia.atlas.common.model.serialization.ParameterDonor;
import com.evvelia.atlas.common.model.serialization.Parameterizable;
import com.evvelia.atlas.common.model.serialization.PluginSettingsAcceptor;
import com.evvelia.atlas.common.model.serialization.PluginSettingsDonor;
import com.evvelia.atlas.common.util.D42Exception;
import com.evvelia.atlas.common.util.ObjectUtils;

import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

/**
 * Upgrade executor responsible for data migration when upgrade from 2.5 to 2.6
 */
public abstract class V25_26UpgradeExecutor extends AbstractUpgradeExecutor {

    /**
     * getFilterKey joins these three parts into the per-pair settings key, so changing any of them
     * stops the stored entries from being found.
     */
    private static final String DEVICE42_SETTINGS_KEY = "DEVICE42_SETTINGS";
    private static final String DEVICE42_PROJECT_PREFIX = "_PROJECT_";
    private static final String DEVICE42_CUSTOMFIELD_PREFIX = "_CUSTOMFIELD_";

    /**
     * Type keys looked up in the collectable schema, each followed by the keys of that type's
     * parameters that receive the old values; a type or parameter key the schema does not know is
     * skipped without error.
     */
    private static final String DEVICE42_FILTER_DEVICE_KEY = "D";
    private static final String DEVICE42_FILTER_DEVICE_CUSTOMER_KEY = "customer";
    private static final String DEVICE42_FILTER_DEVICE_TYPE_KEY = "type";
    private static final String DEVICE42_FILTER_DEVICE_SERVICE_LEVEL_KEY = "serviceLevel";
    private static final String DEVICE42_FILTER_DEVICE_TAGS_KEY = "tags";

    private static final String DEVICE42_FILTER_RACK_KEY = "R";
    private static final String DEVICE42_FILTER_RACK_BUILDING_KEY = "building";
    private static final String DEVICE42_FILTER_RACK_ROOM_KEY = "room";
    
    private static final String DEVICE42_FILTER_PDU_KEY = "U";
    private static final String DEVICE42_FILTER_PDU_NAME_KEY = "name";

    private static final String DEVICE42_FILTER_PART_KEY = "P";
    private static final String DEVICE42_FILTER_PART_MODEL_KEY = "partModel";

    private static Logger.Log log = Logger.getInstance(V25_26UpgradeExecutor.class);

    /**
     * Builds the key from the settings constant, then the project marker, then firstLevelId, then
     * the custom-field marker, then secondLevelId; ids 10 and 20 give the settings constant
     * followed by _PROJECT_10_CUSTOMFIELD_20.
     */
    private String getFilterKey(long firstLevelId, long secondLevelId) {
        return DEVICE42_SETTINGS_KEY + DEVICE42_PROJECT_PREFIX + firstLevelId + DEVICE42_CUSTOMFIELD_PREFIX + secondLevelId;
    }

    /**
     * Read-and-clear view of the stored entries for one pair: loadFromDonor fills nine strings and
     * four enabled flags, and saveToAcceptor writes nothing back.
     */
    private static class D42FilterInfo implements Parameterizable {
        /**
         * Parameter names inside the per-pair namespace; clear removes all of them, including the
         * rack, PDU and part tag names that loadFromDonor never reads.
         */
        public static final String DEVICE42_DEVICE_TYPE = "deviceType";
        public static final String DEVICE42_DEVICE_SERVICE_LEVEL = "deviceServiceLevel";
        public static final String DEVICE42_DEVICE_CUSTOMER = "deviceCustomer";
        public static final String DEVICE42_DEVICE_TAGS = "deviceTags";
        public static final String DEVICE42_DEVICE_TAGS_AND = "deviceTagsAnd";
        public static final String DEVICE42_RACK_ROOM = "rackRoom";
        public static final String DEVICE42_RACK_BUILDING = "rackBuilding";
        public static final String DEVICE42_RACK_TAGS = "rackTags";
        public static final String DEVICE42_RACK_TAGS_AND = "rackTagsAnd";
        public static final String DEVICE42_PDU_MODEL_NAME = "pduModelName";
        public static final String DEVICE42_PDU_TAGS = "pduTags";
        public static final String DEVICE42_PDU_TAGS_AND = "pduTagsAnd";
        public static final String DEVICE42_PART_MODEL_TYPE = "partModelType";
        public static final String DEVICE42_PART_TAGS = "partTags";
        public static final String DEVICE42_PART_TAGS_AND = "partTagsAnd";
        public static final String DEVICE42_DEVICES_ENABLED = "devicesEnabled";
        public static final String DEVICE42_RACKS_ENABLED = "racksEnabled";
        public static final String DEVICE42_PDUS_ENABLED = "pdusEnabled";
        public static final String DEVICE42_PARTS_ENABLED = "partsEnabled";
        private String deviceType;
        private String deviceServiceLevel;
        private String deviceCustomer;
        private String deviceTags;
        private String deviceTagsAnd;
        private String rackRoom;
        private String rackBuilding;
        private String pduModelName;
        private String partModelType;
        private boolean devicesEnabled;
        private boolean racksEnabled;
        private boolean partsEnabled;
        private boolean pdusEnabled;

        /**
         * With a null donor nothing is loaded, so strings stay null and flags false;
         * deleteFilterInfo relies on this because clear reads no fields.
         */
        public D42FilterInfo(ParameterDonor parameters) {
            if (parameters != null) {
                loadFromDonor(parameters);
            }
        }

        @Override
        public void saveToAcceptor(@Nonnull ParameterAcceptor output) {
        }

        /**
         * input must not be null, since each line calls input.get directly.
         */
        @Override
        public void loadFromDonor(ParameterDonor input) {
            deviceType = ObjectUtils.stringValue(input.get(DEVICE42_DEVICE_TYPE));
            deviceServiceLevel = ObjectUtils.stringValue(input.get(DEVICE42_DEVICE_SERVICE_LEVEL));
            deviceCustomer = ObjectUtils.stringValue(input.get(DEVICE42_DEVICE_CUSTOMER));
            deviceTags = ObjectUtils.stringValue(input.get(DEVICE42_DEVICE_TAGS));
            deviceTagsAnd = ObjectUtils.stringValue(input.get(DEVICE42_DEVICE_TAGS_AND));
            rackRoom = ObjectUtils.stringValue(input.get(DEVICE42_RACK_ROOM));
            rackBuilding = ObjectUtils.stringValue(input.get(DEVICE42_RACK_BUILDING));
            pduModelName = ObjectUtils.stringValue(input.get(DEVICE42_PDU_MODEL_NAME));
            partModelType = ObjectUtils.stringValue(input.get(DEVICE42_PART_MODEL_TYPE));
            // The four flags are read with true as the second argument to
            // ObjectUtils.booleanValue, and isPrimitive needs all of them true.
            devicesEnabled = ObjectUtils.booleanValue(input.get(DEVICE42_DEVICES_ENABLED), true);
            racksEnabled = ObjectUtils.booleanValue(input.get(DEVICE42_RACKS_ENABLED), true);
            pdusEnabled = ObjectUtils.booleanValue(input.get(DEVICE42_PDUS_ENABLED), true);
            partsEnabled = ObjectUtils.booleanValue(input.get(DEVICE42_PARTS_ENABLED), true);
        }

        /**
         * Removes each known name from the acceptor whether or not it was set, which is how
         * deleteFilterInfo wipes a migrated pair.
         */
        @Override
        public void clear(ParameterAcceptor output) {
            output.removeParameter(DEVICE42_DEVICE_TYPE);
            output.removeParameter(DEVICE42_DEVICE_SERVICE_LEVEL);
            output.removeParameter(DEVICE42_DEVICE_CUSTOMER);
            output.removeParameter(DEVICE42_DEVICE_TAGS);
            output.removeParameter(DEVICE42_DEVICE_TAGS_AND);
            output.removeParameter(DEVICE42_RACK_ROOM);
            output.removeParameter(DEVICE42_RACK_BUILDING);
            output.removeParameter(DEVICE42_RACK_TAGS);
            output.removeParameter(DEVICE42_RACK_TAGS_AND);
            output.removeParameter(DEVICE42_PDU_MODEL_NAME);
            output.removeParameter(DEVICE42_PDU_TAGS);
            output.removeParameter(DEVICE42_PDU_TAGS_AND);
            output.removeParameter(DEVICE42_PART_MODEL_TYPE);
            output.removeParameter(DEVICE42_PART_TAGS);
            output.removeParameter(DEVICE42_PART_TAGS_AND);
            output.removeParameter(DEVICE42_DEVICES_ENABLED);
            output.removeParameter(DEVICE42_RACKS_ENABLED);
            output.removeParameter(DEVICE42_PDUS_ENABLED);
            output.removeParameter(DEVICE42_PARTS_ENABLED);
        }

        /**
         * True when all four flags are set and every loaded string is blank by StringUtils.isBlank
         * (null, empty or whitespace only); updateFilters skips such pairs because they carry no
         * restriction to migrate.
         */
        public boolean isPrimitive() {
            return devicesEnabled && racksEnabled && pdusEnabled && partsEnabled &&
                    StringUtils.isBlank(deviceType) && StringUtils.isBlank(deviceServiceLevel) && StringUtils.isBlank(deviceCustomer) && StringUtils.isBlank(deviceTags) &&
                    StringUtils.isBlank(deviceTagsAnd) &&
                    StringUtils.isBlank(rackRoom) && StringUtils.isBlank(rackBuilding) &&
                    StringUtils.isBlank(pduModelName) &&
                    StringUtils.isBlank(partModelType);
        }

    }


    /**
     * The base class exposes the task as upgradeTask, which supplies the plugin settings factory
     * and the data manager used below.
     */
    public V25_26UpgradeExecutor(D42PluginUpgradeTask upgradeTask) {
        super(upgradeTask);
    }

    /**
     * updateFilters calls this once and getSecondLevelIds once per returned id; each resulting
     * pair identifies one filter.
     */
    protected abstract List<Long> getFirstLevelIds();

    protected abstract List<Long> getSecondLevelIds(long firstLevelId);


    /**
     * Opens the pair's settings namespace and wraps it in a donor; the D42FilterInfo constructor
     * loads all fields at once.
     */
    private D42FilterInfo getFilterInfo(long firstLevelId, long secondLevelId) {
        PluginSettings filterSettings = upgradeTask.getPluginSettingsFactory().createSettingsForKey(getFilterKey(firstLevelId, secondLevelId));
        PluginSettingsDonor pluginSettingsDonor = new PluginSettingsDonor(filterSettings);
        return new D42FilterInfo(pluginSettingsDonor);
    }

    /**
     * Uses the same key as getFilterInfo so the namespace just read is the one cleared.
     */
    private void deleteFilterInfo(long firstLevelId, long secondLevelId) {
        PluginSettings filterSettings = upgradeTask.getPluginSettingsFactory().createSettingsForKey(getFilterKey(firstLevelId, secondLevelId));
        PluginSettingsAcceptor pluginSettingsAcceptor = new PluginSettingsAcceptor(filterSettings);
        D42FilterInfo filterInfo = new D42FilterInfo(null);
        filterInfo.clear(pluginSettingsAcceptor);
    }

    /**
     * Sets the value only when the type defines a parameter with parameterKey and ciFilter holds a
     * filter for that parameter; otherwise the value is dropped.
     */
    private void updateParameterFilter(ConfigurationItemType ciType, ConfigurationItemFilter ciFilter, String parameterKey, String filterValue) {
        ParameterType parameterType = ciType.getParameterTypeByKey(parameterKey);
        if (parameterType != null) {
            ParameterFilter parameterFilter = ciFilter.getParameterFilter(parameterType);
            if (parameterFilter != null) {
                parameterFilter.setFilterValue(filterValue);
            }
        }
    }

    /**
     * Returns null when ciTypeKey is not in the schema; it can also return null when filter has no
     * item filter for the type, and then the switch is not set. Callers must null-check before
     * setting parameters.
     */
    private ConfigurationItemFilter updateConfigurationItemFilter(Schema schema, String ciTypeKey, Filter filter, boolean switchedOn) {
        ConfigurationItemType type = schema.getByKey(ciTypeKey);
        if (type != null) {
            ConfigurationItemFilter ciFilter = filter.getConfigurationItemFilter(type);
            if (ciFilter != null) {
                ciFilter.setSwitchedOn(switchedOn);
            }
            return ciFilter;
        }
        return null;
    }


    /**
     * Runs over every id pair. A pair is rewritten only if its stored entries are not primitive
     * and its saved Filter is primitive with all item filters on. Old entries are deleted only
     * after the new filter is saved.
     */
    private void updateFilters() {
        log.info("Starting filters upgrade");

        // The schema is fetched once and shared by all pairs, so every pair is resolved against
        // the same type definitions.
        D42DataManager dataManager = upgradeTask.getDataManager();
        Schema schema = dataManager.getCollectableSchema();
        for (long firstLevelId : getFirstLevelIds()) {
            for (long secondLevelId : getSecondLevelIds(firstLevelId)) {
                D42FilterInfo filterInfo = getFilterInfo(firstLevelId, secondLevelId);
                // Pairs with no stored restriction are left untouched, including their saved
                // Filter.
                if (!filterInfo.isPrimitive()) {
                    try {
                        // Any exception from here to the end of the pair, such as one thrown by
                        // getFilter, is caught below and logged for this pair alone.
                        Filter savedFilter = dataManager.getFilter(firstLevelId, secondLevelId);
                        // A saved filter that is not primitive, or that has any item filter
                        // switched off, keeps its state, and the stored entries for the pair stay
                        // in place.
                        if (savedFilter.isPrimitive()) {
                            boolean allSet = true;
                            for (ConfigurationItemFilter configurationItemFilter : savedFilter) {
                                if (!configurationItemFilter.isSwitchedOn()) {
                                    allSet = false;
                                    break;
                                }
                            }
                            if (allSet) {
                                // Starts from the default filter rather than the saved one, then
                                // sets both ids so setFilter stores it for this pair.
                                Filter filter = Filter.createDefaultFilter(dataManager);
                                filter.setFirstLevelId(firstLevelId);
                                filter.setSecondLevelId(secondLevelId);

                                // Merges both tag fields into one pipe-separated value:
                                // deviceTagsAnd "a|b" with deviceTags "x,y" gives "a|b|x|y", a
                                // null deviceTagsAnd with "x,y" gives "x|y", and blank deviceTags
                                // leaves deviceTagsAnd unchanged.
                                String allTags = "";
                                if (filterInfo.deviceTagsAnd != null) {
                                    allTags = filterInfo.deviceTagsAnd;
                                }
                                if (!StringUtils.isBlank(filterInfo.deviceTags)) {
                                    if (!StringUtils.isBlank(allTags)) {
                                        allTags += "|";
                                    }
                                    allTags += filterInfo.deviceTags.replace(",", "|");
                                }
                                // Each of the four types gets its enabled flag as the switch and
                                // its stored strings as parameter values; a type missing from the
                                // schema yields null and is skipped.
                                ConfigurationItemFilter deviceFilter = updateConfigurationItemFilter(schema, DEVICE42_FILTER_DEVICE_KEY, filter, filterInfo.devicesEnabled);
                                if (deviceFilter != null) {
                                    updateParameterFilter(deviceFilter.getType(), deviceFilter, DEVICE42_FILTER_DEVICE_CUSTOMER_KEY, filterInfo.deviceCustomer);
                                    updateParameterFilter(deviceFilter.getType(), deviceFilter, DEVICE42_FILTER_DEVICE_TYPE_KEY, filterInfo.deviceType);
                                    updateParameterFilter(deviceFilter.getType(), deviceFilter, DEVICE42_FILTER_DEVICE_SERVICE_LEVEL_KEY, filterInfo.deviceServiceLevel);
                                    updateParameterFilter(deviceFilter.getType(), deviceFilter, DEVICE42_FILTER_DEVICE_TAGS_KEY, allTags);
                                }
                                ConfigurationItemFilter rackFilter = updateConfigurationItemFilter(schema, DEVICE42_FILTER_RACK_KEY, filter, filterInfo.racksEnabled);
                                if (rackFilter != null) {
                                    updateParameterFilter(rackFilter.getType(), rackFilter, DEVICE42_FILTER_RACK_BUILDING_KEY, filterInfo.rackBuilding);
                                    updateParameterFilter(rackFilter.getType(), rackFilter, DEVICE42_FILTER_RACK_ROOM_KEY, filterInfo.rackRoom);
                                }
                                ConfigurationItemFilter pduFilter = updateConfigurationItemFilter(schema, DEVICE42_FILTER_PDU_KEY, filter, filterInfo.pdusEnabled);
                                if (pduFilter != null) {
                                    updateParameterFilter(pduFilter.getType(), pduFilter, DEVICE42_FILTER_PDU_NAME_KEY, filterInfo.pduModelName);
                                }
                                ConfigurationItemFilter partFilter = updateConfigurationItemFilter(schema, DEVICE42_FILTER_PART_KEY, filter, filterInfo.partsEnabled);
                                if (partFilter != null) {
                                    updateParameterFilter(partFilter.getType(), partFilter, DEVICE42_FILTER_PART_MODEL_KEY, filterInfo.partModelType);
                                }
                                try {
                                    // Deletion follows only a successful setFilter; if setFilter
                                    // throws D42Exception, the stored entries survive and the
                                    // error is logged with both ids.
                                    upgradeTask.getDataManager().setFilter(filter, 1000);
                                    deleteFilterInfo(firstLevelId, secondLevelId);
                                } catch (D42Exception e) {
                                    log.error("Could not set filter with firstLevelId " + firstLevelId + " and secondLevelId " + secondLevelId +" during upgrade", e);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Catches failures other than setFilter's D42Exception, so one bad pair
                        // does not stop the remaining pairs.
                        log.error("Failed to upgrade filter with firstLevelId " + firstLevelId + " and secondLevelId " + secondLevelId, e);
                    }
                }
            }
        }

        log.info("Filters upgrade finished successfully");
    }

    private void updateData() {
    }

    @Override
    public void execute() {
        log.info("Starting upgrade from 2.5 to 2.6");
        updateFilters();
        updateData();
        log.info("Upgraded to 2.6");
    }

}
