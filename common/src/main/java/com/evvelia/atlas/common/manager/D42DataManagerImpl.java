/*
 * Stores configuration items (CIs), their parameters, the schema of CI and parameter types, and
 * two-level filters in Active Objects tables, and converts between those entity rows and the core
 * model objects. Reads go through the `convert` overloads, which look up each row's type in the
 * stored schema by key and drop rows whose type is missing or disabled. Writes rebuild rather than
 * diff: `createOrUpdateCI` saves the CI row, deletes its parameters and re-adds them, and
 * `setFilter` recreates all child filter rows. `applyFilter` then records each CI a filter matches
 * as a `FilteredConfigurationItemAO` row, which `getActiveByType` joins against for paged reads.
 * `importDefaultSchema` loads a JSON schema resource chosen by the supported version.
 */
package com.evvelia.atlas.common.manager;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.extras.common.log.Logger;
import com.evvelia.atlas.common.model.ao.ConfigurationItemAO;
import com.evvelia.atlas.common.model.ao.ConfigurationItemFilterAO;
import com.evvelia.atlas.common.model.ao.ConfigurationItemTypeAO;
import com.evvelia.atlas.common.model.ao.D42SupportAO;
import com.evvelia.atlas.common.model.ao.FilterAO;
import com.evvelia.atlas.common.model.ao.FilteredConfigurationItemAO;
import com.evvelia.atlas.common.model.ao.ParameterAO;
import com.evvelia.atlas.common.model.ao.ParameterFilterAO;
import com.evvelia.atlas.common.model.ao.ParameterTypeAO;
import com.evvelia.atlas.common.model.core.ConfigurationItem;
import com.evvelia.atlas.common.model.core.ConfigurationItemFilter;
import com.evvelia.atlas.common.model.core.ConfigurationItemParameter;
import com.evvelia.atlas.common.model.core.ConfigurationItemState;
import com.evvelia.atlas.common.model.core.Filter;
import com.evvelia.atlas.common.model.core.MultiParameter;
import com.evvelia.atlas.common.model.core.Parameter;
import com.evvelia.atlas.common.model.core.ParameterFilter;
import com.evvelia.atlas.common.model.core.SimpleParameter;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemDisplayName;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.core.schema.ParameterType;
import com.evvelia.atlas.common.model.core.schema.ReferenceParameterType;
import com.evvelia.atlas.common.model.core.schema.Schema;
import com.evvelia.atlas.common.model.serialization.ParameterDonor;
import com.evvelia.atlas.common.util.D42Exception;
import com.evvelia.atlas.common.util.D42Version;
import com.evvelia.atlas.common.util.JsonUtil;
import com.evvelia.atlas.common.util.MultiQuery;
import com.evvelia.atlas.common.util.PartialCIList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds no state besides the `ActiveObjects` handle and the support manager, so every method reads
 * or writes the database directly and sees earlier writes immediately, with no caching in between.
 */
public class D42DataManagerImpl implements D42DataManager {
    private final ActiveObjects ao;
    private final D42SupportManager d42SupportManager;
    /**
     * Shared by all instances; used for debug tracing of parameter storage and filter application,
     * and for DOQL parse errors.
     */
    private static Logger.Log log = Logger.getInstance(D42DataManagerImpl.class);

    public D42DataManagerImpl(ActiveObjects ao, D42SupportManager d42SupportManager) {
        this.ao = ao;
        this.d42SupportManager = d42SupportManager;
    }

    /**
     * Looks up the parameter type by the owning CI's type key and the parameter key, and returns
     * null when that type is unknown or disabled. A reference type with `restoreCiParameters` set
     * becomes a `ConfigurationItemParameter` carrying the linked CI. Every other case, including
     * reference types when `restoreCiParameters` is false, becomes a `SimpleParameter` holding
     * only the raw stored value.
     */
    private Parameter convert(ParameterAO dbParameter, boolean restoreCiParameters) throws D42Exception {
        String configurationItemTypeKey = dbParameter.getConfItem().getTypeKey();
        String parameterKey = dbParameter.getTypeKey();
        ParameterTypeAO dbParameterType = getParameterTypeAO(configurationItemTypeKey, parameterKey, false);
        if (dbParameterType == null || dbParameter == null) {
            return null;
        }
        ParameterType parameterType = convert(dbParameterType);
        if (!parameterType.isEnabled()) {
            return null;
        }
        if ((parameterType instanceof ReferenceParameterType) && restoreCiParameters) {
            ReferenceParameterType referenceParameterType = (ReferenceParameterType) parameterType;
            ConfigurationItemParameter parameter = new ConfigurationItemParameter(referenceParameterType);
            parameter.setValue(dbParameter.getValue());
            ConfigurationItemAO dbParameterConfigurationItem = dbParameter.getParameterConfItem();
            // No link is stored when the referenced collectable CI had not yet been saved at the
            // time `addParameter` ran. In that case only its storage id was kept, so the CI is
            // resolved here by that id and the parameter's type, and the result is written back.
            // The next read then finds the link directly.
            if (dbParameterConfigurationItem == null) {
                long parameterConfigurationItemStorageId = dbParameter.getParameterConfItemStorageId();
                String parameterConfigurationItemTypeKey = referenceParameterType.getConfigurationItemKey();
                ConfigurationItemType parameterConfigurationItemType = this.getConfigurationItemTypeByKey(
                        parameterConfigurationItemTypeKey);
                dbParameterConfigurationItem = findByStorageId(parameterConfigurationItemStorageId,
                        parameterConfigurationItemType);
                dbParameter.setParameterConfItem(dbParameterConfigurationItem);
                dbParameter.save();
            }
            // Still null when the storage id was 0 or no stored CI has it yet; the method then
            // falls through and returns null for this parameter.
            if (dbParameterConfigurationItem != null) {
                // Passes false so the referenced CI's own reference parameters come back as simple
                // values. This stops the conversion after one level even when references form a
                // cycle.
                parameter.setConfigurationItem(convert(dbParameterConfigurationItem, false));
                return parameter;
            }
        } else {
            SimpleParameter parameter = new SimpleParameter(parameterType);
            parameter.setValue(dbParameter.getValue());
            return parameter;
        }
        return null;
    }

    /**
     * Returns null for a null row or for a row whose type key is no longer in the schema.
     * Parameters whose type is missing or disabled convert to null, and those nulls are handed to
     * `addParameter` as they are. The AO `ID` and the storage id are both copied so callers can
     * later link filter rows (`getId`) or look the CI up again (`getStorageId`).
     */
    private ConfigurationItem convert(ConfigurationItemAO dbCi, boolean restoreCiParameters) throws D42Exception {
        ConfigurationItem configurationItem = null;
        if (dbCi != null) {
            ConfigurationItemType configurationItemType = this.getConfigurationItemTypeByKey(dbCi.getTypeKey());
            // schema has no such CI type, skipping :(
            if (configurationItemType != null) {
                configurationItem = new ConfigurationItem(configurationItemType);
                configurationItem.setActivityState(dbCi.getActivityState());
                configurationItem.setId(dbCi.getID());
                configurationItem.setStorageId(dbCi.getStorageId());
                if (dbCi.getParameters() != null) {
                    for (ParameterAO dbParameter : dbCi.getParameters()) {
                        configurationItem.addParameter(convert(dbParameter, restoreCiParameters));
                    }
                }
            }
        }
        return configurationItem;
    }

    @Override
    public ConfigurationItem getByStorageId(long storageId, ConfigurationItemType type) throws D42Exception {
        ConfigurationItemAO dbCi = findByStorageId(storageId, type);
        return convert(dbCi, true);
    }

    /**
     * Restricts the query to active CIs of one type. A non-blank term is lowercased and wrapped
     * for a substring match against `CACHED_DISPLAY_NAME`, which `createOrUpdateCI` stores
     * lowercased, so the match ignores case: term "Web" becomes the parameter "%web%". A null,
     * empty or whitespace-only term adds no name condition.
     */
    private Query getDbActiveByTypeQuery(ConfigurationItemType type, String term) {
        String queryWhere = "TYPE_KEY = ? AND ACTIVITY_STATE = ?";
        Query query = Query.select();
        if (StringUtils.isNotBlank(term)) {
            queryWhere += " AND CACHED_DISPLAY_NAME LIKE ?";
            query.where(queryWhere, type.getKey(), ConfigurationItemState.ACTIVE, "%" + term.toLowerCase() + "%");
        } else {
            query.where(queryWhere, type.getKey(), ConfigurationItemState.ACTIVE);
        }
        return query;
    }

    /**
     * Orders by the cached name so that consecutive offset/limit pages do not overlap or skip
     * rows.
     */
    private ConfigurationItemAO[] getDbActiveByType(ConfigurationItemType type, String term, int offset, int limit) {
        Query query = getDbActiveByTypeQuery(type, term);
        query.order("CACHED_DISPLAY_NAME ASC");
        query.limit(limit).offset(offset);
        return ao.find(ConfigurationItemAO.class, query);
    }

    @Override
    public int getDbActiveByTypeCount(ConfigurationItemType type, String term) {
        Query query = getDbActiveByTypeQuery(type, term);
        return ao.count(ConfigurationItemAO.class, query);
    }

    /**
     * Joins the `FilteredConfigurationItemAO` rows that `applyFilter` wrote for this CI filter id.
     * As a result, only CIs the filter matched when it was last applied are returned, not a fresh
     * evaluation of the filter.
     */
    private Query getDbActiveByFilteredTypeQuery(ConfigurationItemType type, ConfigurationItemFilter ciFilter, String term) {
        Query query = Query.select()
                .alias(ConfigurationItemAO.class, "D42CI")
                .alias(FilteredConfigurationItemAO.class, "D42FCI")
                .join(FilteredConfigurationItemAO.class, join("D42FCI", "CONF_ITEM_ID", "D42CI", "ID"));
        String queryWhere = "TYPE_KEY = ? AND ACTIVITY_STATE = ? AND CONF_ITEM_FILTER_ID = ?";
        if (StringUtils.isNotBlank(term)) {
            queryWhere += " AND CACHED_DISPLAY_NAME LIKE ?";
            query.where(queryWhere, type.getKey(), ConfigurationItemState.ACTIVE,
                    ciFilter.getConfigurationItemFilterId(),
                    "%" + term.toLowerCase() + "%");
        } else {
            query.where(queryWhere, type.getKey(), ConfigurationItemState.ACTIVE,
                    ciFilter.getConfigurationItemFilterId());
        }
        return query;
    }

    private int getDbActiveByFilteredTypeCount(ConfigurationItemType type, ConfigurationItemFilter ciFilter, String term) {
        Query query = getDbActiveByFilteredTypeQuery(type, ciFilter, term);
        return ao.count(ConfigurationItemAO.class, query);
    }

    private ConfigurationItemAO[] getDbActiveByFilteredType(ConfigurationItemType type, ConfigurationItemFilter ciFilter, String term, int offset, int limit) {
        Query query = getDbActiveByFilteredTypeQuery(type, ciFilter, term);
        query.order("CACHED_DISPLAY_NAME ASC");
        query.limit(limit);
        query.offset(offset);
        return ao.find(ConfigurationItemAO.class, query);
    }

    @Override
    public PartialCIList getActiveByType(ConfigurationItemType type, ConfigurationItemFilter ciFilter, String term, int offset, int limit) throws D42Exception {
        ConfigurationItemAO[] dbCis;
        int total = 0;
        if (ciFilter == null || ciFilter.isPrimitive() || ciFilter.getConfigurationItemFilterId() == 0) {
            total = getDbActiveByTypeCount(type, term);
            dbCis = getDbActiveByType(type, term, offset, limit);
        } else {
            total = getDbActiveByFilteredTypeCount(type, ciFilter, term);
            dbCis = getDbActiveByFilteredType(type, ciFilter, term, offset, limit);
        }
        PartialCIList result = new PartialCIList();
        for (ConfigurationItemAO dbCi : dbCis) {
            result.add(convert(dbCi, true));
        }
        result.setTotal(total);
        result.setLimit(limit);
        result.setOffset(offset);
        return result;
    }

    @Override
    public PartialCIList getSearchResult(ConfigurationItemFilter searchFilter, int offset, int limit) throws D42Exception {
        PartialCIList result = new PartialCIList();
        int total = searchFilter != null ? getCountConfigurationItemsBySearchFilter(searchFilter) : 0;
        if (searchFilter != null) {
            ConfigurationItemAO[] dbCis = getDbConfigurationItemsBySearchFilter(searchFilter, offset, limit);
            for (ConfigurationItemAO dbCi : dbCis) {
                result.add(convert(dbCi, true));
            }
        }
        result.setTotal(total);
        result.setLimit(limit);
        result.setOffset(offset);
        return result;
    }

    @Override
    public void checkManualUpdates() throws D42Exception {
        if (d42SupportManager.getCurrentSupportedVersion() < D42Version.SERVICE_REWRITE_VERSION.getLong() &&
                d42SupportManager.getCurrentD42Version() >= D42Version.SERVICE_REWRITE_VERSION.getLong()) {
            d42SupportManager.runUpdateManual("service_rewrite_manual_upgrade", this);
        }
    }

    /**
     * Returns the first row with this storage id and type key, or null. Storage id 0 means "not
     * set" and never matches, which is also why `createOrUpdateCI` creates a new row for such CIs.
     */
    private ConfigurationItemAO findByStorageId(long storageId, @Nonnull ConfigurationItemType type) {
        if (storageId == 0) {
            return null;
        }
        Query query = Query.select().where("STORAGE_ID = ? AND TYPE_KEY = ?", storageId, type.getKey());
        return flattenArray(ao.find(ConfigurationItemAO.class, query));
    }

    /**
     * Exact match on the stored parameter `VALUE` for the given parameter type within CIs of the
     * given type, joining each CI to its parameter rows.
     */
    private ConfigurationItemAO[] findByParameter(String value, ParameterType parameterType, ConfigurationItemType type) {
        Query query = Query.select()
                .alias(ConfigurationItemAO.class, "D42CI")
                .alias(ParameterAO.class, "D42PAR")
                .join(ParameterAO.class, join("D42CI", "ID", "D42PAR", "CONF_ITEM_ID"))
                .where("D42CI.TYPE_KEY = ? AND D42PAR.TYPE_KEY = ? AND VALUE = ?", type.getKey(), parameterType.getKey(), value);
        return ao.find(ConfigurationItemAO.class, query);
    }

    @Override
    public ConfigurationItem getOneByParameter(String value, ParameterType parameterType, ConfigurationItemType configurationItemType) throws D42Exception {
        ConfigurationItemAO[] dbCis = findByParameter(value, parameterType, configurationItemType);
        if (dbCis != null && dbCis.length > 0) {
            return convert(dbCis[0], true);
        }
        return null;
    }

    private <T> T flattenArray(T[] array) {
        if (array == null || array.length == 0) {
            return null;
        } else {
            return array[0];
        }
    }

    private void deleteParameter(ParameterAO dbParameter) {
        if (dbParameter != null) ao.delete(dbParameter);
    }

    /**
     * Deletes the parameter rows one by one; `createOrUpdateCI` calls this before re-adding
     * parameters, so the stored parameters always mirror the last write.
     */
    private void clearParameters(ConfigurationItemAO dbCi) {
        ParameterAO[] dbParameters = dbCi.getParameters();
        if (dbParameters != null) {
            for (ParameterAO dbParameter : dbParameters) {
                deleteParameter(dbParameter);
            }
        }
    }

    /**
     * Stores the raw value and a lowercased copy in `LOWERCASE_VALUE`. `StringUtils.lowerCase`
     * passes null through, so a null value gives null in both columns.
     */
    private ParameterAO storeParameter(ConfigurationItemAO dbCi, ParameterType type, String value) {
        return ao.create(ParameterAO.class,
                new DBParam("CONF_ITEM_ID", dbCi.getID()),
                new DBParam("TYPE_KEY", type.getKey()),
                new DBParam("VALUE", value),
                new DBParam("LOWERCASE_VALUE", StringUtils.lowerCase(value)));
    }

    /**
     * A `MultiParameter` is flattened recursively into one row per element, all owned by the same
     * CI. For a reference to a collectable CI, the row records the storage id and links the stored
     * CI only if it already exists. Otherwise `convert` resolves the link on a later read. A
     * reference to a non-collectable CI is written through `createOrUpdateCI` and linked.
     */
    private void addParameter(ConfigurationItemAO dbCi, Parameter parameter) {
        log.debug("dbCI: " + dbCi);
        log.debug("parameter: " + parameter);

        if (parameter instanceof MultiParameter) {
            for (Parameter singleParameter : (MultiParameter) parameter) {
                addParameter(dbCi, singleParameter);
            }
            return;
        }
        ParameterAO dbParameter = storeParameter(dbCi, parameter.getType(), parameter.getValue());
        if (parameter instanceof ConfigurationItemParameter) {
            ConfigurationItemParameter ciParameter = (ConfigurationItemParameter) parameter;
            if (ciParameter.getConfigurationItem() != null) {
                if (ciParameter.getConfigurationItem().getType().isCollectable()) {
                    long ciStorageId = ciParameter.getConfigurationItem().getStorageId();
                    ConfigurationItemAO storedDbCi = findByStorageId(ciStorageId, ciParameter.getConfigurationItem().getType());
                    dbParameter.setParameterConfItemStorageId(ciStorageId);
                    if (storedDbCi != null) {
                        dbParameter.setParameterConfItem(storedDbCi);
                    }
                } else {
                    // `createOrUpdateCI` only looks up collectable CIs, so each store of this
                    // parameter creates a new CI row for the referenced non-collectable CI.
                    ConfigurationItemAO createdDbCi = createOrUpdateCI(ciParameter.getConfigurationItem());
                    dbParameter.setParameterConfItem(createdDbCi);
                }
                // Saved only when a referenced CI was set, since only then were the link fields
                // changed after `storeParameter` created the row.
                dbParameter.save();
            }
        }
    }

    /**
     * Reuses the stored row only for a collectable CI with a non-zero storage id; every other CI
     * gets a new row. The row is always set `ACTIVE`, which undoes a preceding `deactivateCIs` for
     * each CI present in the new batch. Its parameters are then replaced in full.
     */
    private ConfigurationItemAO createOrUpdateCI(@Nonnull ConfigurationItem configurationItem) {
        ConfigurationItemAO dbCi = null;
        if (configurationItem.getType().isCollectable()) {
            if (configurationItem.getStorageId() != 0) {
                dbCi = findByStorageId(configurationItem.getStorageId(), configurationItem.getType());
            }
        }
        if (dbCi == null) {
            dbCi = ao.create(ConfigurationItemAO.class);
        }
        dbCi.setActivityState(ConfigurationItemState.ACTIVE);
        dbCi.setStorageId(configurationItem.getStorageId());
        dbCi.setTypeKey(configurationItem.getType().getKey());
        // When the display name is null, an existing row keeps its previous cached name. The name
        // is lowercased to match the lowercased terms used in the LIKE searches.
        if (configurationItem.getDisplayName() != null) {
            dbCi.setCachedDisplayName(configurationItem.getDisplayName().toLowerCase());
        }
        dbCi.save();
        clearParameters(dbCi);
        for (Parameter parameter : configurationItem) {
            addParameter(dbCi, parameter);
        }
        return dbCi;
    }

    @Override
    public void deactivateCIs(ConfigurationItemType type) {
        final Query query = Query.select().where("TYPE_KEY = ? AND ACTIVITY_STATE = ?", type.getKey(), ConfigurationItemState.ACTIVE);
        ConfigurationItemAO[] dbCis = ao.find(ConfigurationItemAO.class, query);
        for (ConfigurationItemAO dbCi : dbCis) {
            dbCi.setActivityState(ConfigurationItemState.DISABLED);
            dbCi.save();
        }
    }

    @Override
    public void createOrUpdateCIs(@Nonnull List<ConfigurationItem> configurationItems, boolean deactivateCIs) {
        if (deactivateCIs) {
            if (!configurationItems.isEmpty()) {
                deactivateCIs(configurationItems.get(0).getType());
            }
        }
        for (ConfigurationItem configurationItem : configurationItems) {
            createOrUpdateCI(configurationItem);
        }
    }

    @Override
    public void deleteAoData(boolean deleteSchema) {
        this.ao.deleteWithSQL(FilteredConfigurationItemAO.class, "1=1");
        this.ao.deleteWithSQL(ParameterFilterAO.class, "1=1");
        this.ao.deleteWithSQL(ConfigurationItemFilterAO.class, "1=1");
        this.ao.deleteWithSQL(ParameterAO.class, "1=1");
        this.ao.deleteWithSQL(ConfigurationItemAO.class, "1=1");
        this.ao.deleteWithSQL(FilterAO.class, "1=1");
        if (deleteSchema) {
            this.ao.deleteWithSQL(D42SupportAO.class, "1=1");
            this.ao.deleteWithSQL(ParameterTypeAO.class, "1=1");
            this.ao.deleteWithSQL(ConfigurationItemTypeAO.class, "1=1");
        }
    }

    /**
     * For each CI filter, removes its filtered-CI rows and parameter filters, then removes the CI
     * filters themselves. The `FilterAO` row stays. A null filter is allowed and does nothing,
     * which `setFilter` relies on for new filters.
     */
    private void clearFilterParameters(FilterAO dbFilter) {
        if (dbFilter != null && dbFilter.getConfItemFilters() != null) {
            for (ConfigurationItemFilterAO dbConfigurationItemFilter : dbFilter.getConfItemFilters()) {
                this.clearFilteredValues(dbConfigurationItemFilter.getID());
                if (dbConfigurationItemFilter != null && dbConfigurationItemFilter.getParameterFilters() != null) {
                    ao.delete(dbConfigurationItemFilter.getParameterFilters());
                }
            }
            ao.delete(dbFilter.getConfItemFilters());
        }
    }

    @Override
    public void removeFilter(long firstLevelId, long secondLevelId) {
        FilterAO dbFilter = getDbFilter(firstLevelId, secondLevelId);
        if (dbFilter != null) {
            clearFilterParameters(dbFilter);
            ao.delete(dbFilter);
        }
    }

    @Override
    public void setFilter(Filter filter, int limit) throws D42Exception {
        FilterAO dbFilter = getDbFilter(filter.getFirstLevelId(), filter.getSecondLevelId());
        clearFilterParameters(dbFilter);
        if (dbFilter == null) {
            dbFilter = ao.create(FilterAO.class,
                    new DBParam("FIRST_LEVEL_ID", filter.getFirstLevelId()),
                    new DBParam("SECOND_LEVEL_ID", filter.getSecondLevelId()),
                    new DBParam("NAME", filter.getName())
            );
        } else {
            dbFilter.setName(filter.getName());
            dbFilter.save();
        }
        for (ConfigurationItemFilter configurationItemFilter : filter) {
            ConfigurationItemFilterAO dbConfigurationItemFilterAO = ao.create(ConfigurationItemFilterAO.class,
                    new DBParam("TYPE_KEY", configurationItemFilter.getType().getKey()),
                    new DBParam("SWITCHED_ON", configurationItemFilter.isSwitchedOn()),
                    new DBParam("FILTER_ID", dbFilter)
            );
            for (ParameterFilter parameterFilter : configurationItemFilter) {
                ParameterFilterAO dbParameterFilter = ao.create(ParameterFilterAO.class,
                        new DBParam("TYPE_KEY", parameterFilter.getType().getKey()),
                        new DBParam("SWITCHED_ON", parameterFilter.isSwitchedOn()),
                        new DBParam("VALUE", parameterFilter.getFilterValue()),
                        new DBParam("CONF_ITEM_FILTER_ID", dbConfigurationItemFilterAO)
                );
                // Writes the new id back into the model so the caller sees the stored state.
                parameterFilter.setParameterFilterId(dbParameterFilter.getID());
            }
            // Must happen before `applyFilter` below, which throws for a CI filter whose id is
            // still 0 and uses the id when writing filtered-CI rows.
            configurationItemFilter.setConfigurationItemFilterId(dbConfigurationItemFilterAO.getID());
        }
        filter.setFilterId(dbFilter.getID());
        applyFilter(filter, limit);
    }

    /**
     * Returns null for a parameter filter whose CI filter row is gone, or whose parameter type is
     * no longer in the schema. Unlike parameter conversion, a disabled type is not skipped here.
     */
    private ParameterFilter convert(@Nonnull ParameterFilterAO dbParameterFilter) throws D42Exception {
        if (dbParameterFilter.getConfItemFilter() == null) {
            return null;
        }
        String configurationItemTypeKey = dbParameterFilter.getConfItemFilter().getTypeKey();
        String typeKey = dbParameterFilter.getTypeKey();
        ParameterTypeAO dbParameterType = getParameterTypeAO(configurationItemTypeKey, typeKey, false);
        if (dbParameterType != null) {
            ParameterType parameterType = convert(dbParameterType);
            if (parameterType != null) {
                ParameterFilter parameterFilter = new ParameterFilter(parameterType);
                parameterFilter.setSwitchedOn(dbParameterFilter.isSwitchedOn());
                parameterFilter.setFilterValue(dbParameterFilter.getValue());
                parameterFilter.setParameterFilterId(dbParameterFilter.getID());
                return parameterFilter;
            }
        }
        return null;
    }

    /**
     * Returns null when the CI type has left the schema. Parameter filters that fail to convert
     * are dropped, so the result may hold fewer entries than are stored.
     */
    private ConfigurationItemFilter convert(@Nonnull ConfigurationItemFilterAO dbConfigurationItemFilter) throws D42Exception {
        ConfigurationItemType configurationItemType = this.getConfigurationItemTypeByKey(dbConfigurationItemFilter.getTypeKey());
        ConfigurationItemFilter configurationItemFilter = null;
        if (configurationItemType != null) {
            configurationItemFilter = new ConfigurationItemFilter(configurationItemType);
            configurationItemFilter.setSwitchedOn(dbConfigurationItemFilter.isSwitchedOn());
            for (ParameterFilterAO dbParameterFilter : dbConfigurationItemFilter.getParameterFilters()) {
                ParameterFilter parameterFilter = convert(dbParameterFilter);
                if (parameterFilter != null) {
                    configurationItemFilter.setParameterFilter(parameterFilter);
                }
            }
            configurationItemFilter.setConfigurationItemFilterId(dbConfigurationItemFilter.getID());
        }
        return configurationItemFilter;
    }

    /**
     * A null row yields `Filter.createDefaultFilter(this)`. With `addCIFilters` false, only the
     * ids, name and filter id are filled, which is enough for the listings in
     * `getFirstLevelFilters`. `fillDefaults` runs only when the CI filters were loaded.
     */
    private Filter convert(FilterAO dbFilter, boolean addCIFilters) throws D42Exception {
        if (dbFilter == null) {
            return Filter.createDefaultFilter(this);
        }
        Filter filter = new Filter(this, dbFilter.getFirstLevelId(), dbFilter.getSecondLevelId(), dbFilter.getName());
        if (addCIFilters) {
            for (ConfigurationItemFilterAO dbConfigurationItemFilter : dbFilter.getConfItemFilters()) {
                ConfigurationItemFilter ciFilter = convert(dbConfigurationItemFilter);
                if (ciFilter != null) {
                    filter.setConfigurationItemFilter(ciFilter);
                }
            }
        }
        filter.setFilterId(dbFilter.getID());
        if (addCIFilters) filter.fillDefaults();
        return filter;
    }

    /**
     * Ascending second-level order, so a stored second level 0 comes first for non-negative ids.
     */
    private FilterAO[] getDbFilters(long firstLevelId) {
        return ao.find(FilterAO.class, Query.select().where("FIRST_LEVEL_ID = ?", firstLevelId).order("SECOND_LEVEL_ID ASC"));
    }

    private FilterAO getDbFilter(long firstLevelId, long secondLevelId) {
        FilterAO[] dbFilter = ao.find(FilterAO.class, Query.select().where("FIRST_LEVEL_ID = ? AND SECOND_LEVEL_ID = ?", firstLevelId, secondLevelId));
        return flattenArray(dbFilter);
    }

    @Override
    public List<Filter> getNonPrimitiveFilters() throws D42Exception {
        FilterAO[] dbFilters = ao.find(FilterAO.class);
        List<Filter> result = new ArrayList<Filter>();
        if (dbFilters != null) {
            for (FilterAO dbFilter : dbFilters) {
                Filter filter = convert(dbFilter, true);
                if (filter != null) {
                    if (!filter.isPrimitive()) {
                        result.add(filter);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Filter getFilter(long firstLevelId, long secondLevelId) throws D42Exception {
        FilterAO dbFilter = getDbFilter(firstLevelId, secondLevelId);
        if (dbFilter == null && firstLevelId != 0) {
            dbFilter = getDbFilter(0, 0);
        }
        return convert(dbFilter, true);
    }

    /**
     * Deletes the materialised matches of one CI filter, so the filtered read path returns nothing
     * for it until it is applied again.
     */
    private void clearFilteredValues(int configurationItemFilterId) {
        ao.deleteWithSQL(FilteredConfigurationItemAO.class, "CONF_ITEM_FILTER_ID = ?", configurationItemFilterId);
    }

    private void clearFilteredValues(ConfigurationItemFilter ciFilter) {
        clearFilteredValues(ciFilter.getConfigurationItemFilterId());
    }

    /**
     * Uses the model CI's `getId`, which `convert` set from the AO `ID`, as the link to the CI
     * row.
     */
    private FilteredConfigurationItemAO addFilteredValue(ConfigurationItem configurationItem, ConfigurationItemFilter ciFilter) {
        return ao.create(FilteredConfigurationItemAO.class,
                new DBParam("CONF_ITEM_ID", configurationItem.getId()),
                new DBParam("CONF_ITEM_FILTER_ID", ciFilter.getConfigurationItemFilterId()));
    }

    /**
     * Evaluates the filter in memory on each CI of the page and stores a link row only for
     * matches.
     */
    private void addFilteredValues(PartialCIList configurationItems, ConfigurationItemFilter ciFilter) {
        for (ConfigurationItem configurationItem : configurationItems) {
            if (configurationItem.checkConfigurationItemFilter(ciFilter)) {
                addFilteredValue(configurationItem, ciFilter);
            }
        }
    }

    /**
     * A primitive filter stores nothing, because `getActiveByType` never joins on it. Otherwise
     * the old matches are cleared and all active CIs of the type are read in pages of `limit`,
     * matching in memory. For example, total 250 with limit 100 reads offsets 0, 100 and 200 and
     * stops at 300. `limit` must be positive, since 0 would leave the offset unchanged.
     */
    private void applyFilter(ConfigurationItemFilter ciFilter, int limit) throws D42Exception {
        if (ciFilter.isPrimitive()) {
            return;
        }
        if (ciFilter.getConfigurationItemFilterId() == 0) {
            throw new D42Exception("Filter was not saved before the application");
        }
        clearFilteredValues(ciFilter);
        if (ciFilter.isPrimitive()) {
            return;
        }
        PartialCIList configurationItems;
        // Passes a null filter so pages come from the plain type query and not from the filtered
        // join whose rows were just cleared.
        configurationItems = getActiveByType(ciFilter.getType(), null, null, 0, limit);
        addFilteredValues(configurationItems, ciFilter);
        int total = configurationItems.getTotal();
        for (int currentOffset = limit; total > currentOffset; currentOffset += limit) {
            configurationItems = getActiveByType(ciFilter.getType(), null, null, currentOffset, limit);
            addFilteredValues(configurationItems, ciFilter);
        }
    }

    @Override
    public void applyFilter(Filter filter, int limit) throws D42Exception {
        if (filter.getFirstLevelId() == 0 && filter.getSecondLevelId() != 0)
            return;
        for (ConfigurationItemFilter ciFilter : filter) {
            log.debug("Applying the CI filter. Filter id: " + filter.getFilterId() +
                    ", CIFilter id: " + ciFilter.getConfigurationItemFilterId() +
                    ", first level: " + filter.getFirstLevelId() + ", second level:" + filter.getSecondLevelId());
            applyFilter(ciFilter, limit);
        }
    }

    @Override
    public List<Filter> getFirstLevelFilters(long firstLevelId) throws D42Exception {
        FilterAO[] dbFilters = getDbFilters(firstLevelId);
        List<Filter> result = new ArrayList<Filter>();
        boolean defaultFirstLevelFound = false;
        if (dbFilters != null && dbFilters.length > 0) {
            for (FilterAO dbFilter : dbFilters) {
                if (dbFilter.getSecondLevelId() == 0) {
                    defaultFirstLevelFound = true;
                }
                result.add(convert(dbFilter, false));
            }
        }
        // always return a filter for a first level
        if (!defaultFirstLevelFound) {
            Filter defaultFilter = new Filter(this, firstLevelId, 0, null);
            result.add(0, defaultFilter);
        }
        return result;
    }

    @Override
    public List<Filter> getFilterTemplates() throws D42Exception {
        return getFirstLevelFilters(0);
    }

    /**
     * Builds an equality join condition, e.g. "D42CI.ID = D42PAR.CONF_ITEM_ID".
     */
    private String join(String table1, String column1, String table2, String column2) {
        return table1 + "." + column1 + " = " + table2 + "." + column2;
    }

    /**
     * Converts each matching type row with its parameter types into a `Schema`, keeping the
     * query's order.
     */
    private Schema gatherSchemaByQuery(Query query) {
        ConfigurationItemTypeAO[] configurationItemTypes = ao.find(ConfigurationItemTypeAO.class, query);
        List<ConfigurationItemType> result = new ArrayList<ConfigurationItemType>();
        if (configurationItemTypes != null) {
            for (ConfigurationItemTypeAO dbConfigurationItemType : configurationItemTypes) {
                ConfigurationItemType configurationItemType = convert(dbConfigurationItemType);
                result.add(configurationItemType);
            }
        }
        return new Schema(result);
    }

    @Override
    public Schema getSchema() {
        return gatherSchemaByQuery(Query.select());
    }

    @Override
    public Schema getCollectableSchema() {
        Query query = Query.select().where("COLLECTABLE = ?", true).order("COLLECTION_WEIGHT ASC");
        return gatherSchemaByQuery(query);
    }

    @Override
    public ConfigurationItemType getConfigurationItemTypeByKey(String key) {
        ConfigurationItemTypeAO dbConfItemType = getConfigurationItemTypeAOByKey(key);
        return (dbConfItemType != null) ? convert(dbConfItemType) : null;
    }

    /**
     * First matching type row, or null when nothing matches.
     */
    private ConfigurationItemTypeAO getConfigurationItemTypeAOByQuery(Query query) {
        ConfigurationItemTypeAO[] configItemTypes = ao.find(ConfigurationItemTypeAO.class, query);
        if (configItemTypes != null && configItemTypes.length > 0) {
            return configItemTypes[0];
        }
        return null;
    }

    private ConfigurationItemTypeAO getConfigurationItemTypeAOByKey(String key) {
        Query query = Query.select().where("KEY = ?", key);
        return getConfigurationItemTypeAOByQuery(query);
    }

    /**
     * Copies every stored field into a new model type. A DOQL string that fails to parse is logged
     * and leaves the query null instead of failing the whole load. Parameter types are converted
     * whether enabled or not; filtering on the enabled flag happens later, in parameter
     * conversion.
     */
    private ConfigurationItemType convert(ConfigurationItemTypeAO configurationItemTypeAO) {
        ConfigurationItemType configurationItemType = new ConfigurationItemType();
        configurationItemType.setKey(configurationItemTypeAO.getKey());
        configurationItemType.setName(configurationItemTypeAO.getName());
        configurationItemType.setPluralName(configurationItemTypeAO.getPluralName());
        configurationItemType.setLinkComponent(configurationItemTypeAO.getLinkComponent());
        configurationItemType.setDescription(configurationItemTypeAO.getDescription());
        ConfigurationItemType.DOQLQuery query = null;
        try {
            query = new ConfigurationItemType.DOQLQuery(configurationItemTypeAO.getQuery());
        } catch (D42Exception e) {
            log.error("Error creating DOQL", e);
        }
        configurationItemType.setQuery(query);
        configurationItemType.setIdIndex(configurationItemTypeAO.getIdIndex());
        configurationItemType.setLastUpdatedIndex(configurationItemTypeAO.getLastUpdatedIndex());
        configurationItemType.setCollectionWeight(configurationItemTypeAO.getCollectionWeight());
        configurationItemType.setDisplayName(new ConfigurationItemDisplayName(configurationItemTypeAO.getDisplayNameFormat()));
        configurationItemType.setFilterVisible(configurationItemTypeAO.getFilterVisible());
        configurationItemType.setCollectable(configurationItemTypeAO.getCollectable());
        configurationItemType.setDefaultFilterEnabled(configurationItemTypeAO.getDefaultFilterEnabled());
        ParameterTypeAO[] parameterTypesAO = configurationItemTypeAO.getParameterTypes();
        List<ParameterType> parameterTypes = new ArrayList<ParameterType>();
        for (ParameterTypeAO parameterType : parameterTypesAO) {
            parameterTypes.add(convert(parameterType));
        }
        configurationItemType.setParameterTypes(parameterTypes);
        return configurationItemType;
    }

    /**
     * `ParameterType.createParameter` picks the subclass from the stored value type; that subclass
     * is what the `instanceof ReferenceParameterType` checks elsewhere rely on.
     */
    private ParameterType convert(ParameterTypeAO parameterTypeAO) {
        ParameterType.ParameterValueType parameterValueType = parameterTypeAO.getParameterValueType();
        ParameterType parameterType = ParameterType.createParameter(parameterValueType);
        parameterType.setKey(parameterTypeAO.getKey());
        parameterType.setName(parameterTypeAO.getName());
        parameterType.setDescription(parameterTypeAO.getDescription());
        parameterType.setViewWeight(parameterTypeAO.getViewWeight());
        parameterType.setSearchEnabled(parameterTypeAO.getSearchEnabled());
        parameterType.setDefaultFilterViewEnabled(parameterTypeAO.getDefaultFilterEnabled());
        parameterType.setAdditionalTypeData(parameterTypeAO.getAdditionalTypeData());
        parameterType.setEnabled(parameterTypeAO.getEnabled());
        return parameterType;
    }

    @Override
    public ConfigurationItemType getConfigurationItemTypeByName(String name) {
        Query query = Query.select().where("NAME = ?", name);
        ConfigurationItemTypeAO dbConfItemType = getConfigurationItemTypeAOByQuery(query);
        return (dbConfItemType != null) ? convert(dbConfItemType) : null;
    }

    /**
     * Returns the row for the key, creating one holding only the key if absent. Nothing else is
     * set and no save happens here; `saveConfigurationItemType` fills the fields and saves.
     */
    ConfigurationItemTypeAO createOrUpdateConfigurationItemType(String configurationItemTypeKey) {
        ConfigurationItemTypeAO dbConfItemType = getConfigurationItemTypeAOByKey(configurationItemTypeKey);
        if (dbConfItemType == null) {
            dbConfItemType = ao.create(ConfigurationItemTypeAO.class);
            dbConfItemType.setKey(configurationItemTypeKey);
        }
        return dbConfItemType;
    }

    @Override
    public void saveConfigurationItemType(ConfigurationItemType configurationItemType) throws D42Exception {
        ConfigurationItemTypeAO dbConfItemType = createOrUpdateConfigurationItemType(configurationItemType.getKey());
        dbConfItemType.setName(configurationItemType.getName());
        dbConfItemType.setPluralName(configurationItemType.getPluralName());
        dbConfItemType.setDescription(configurationItemType.getDescription());
        dbConfItemType.setLinkComponent(configurationItemType.getLinkComponent());
        dbConfItemType.setRequiredColumnIndexes(configurationItemType.getRequiredColumnIndexesAsString());
        dbConfItemType.setQuery(configurationItemType.getQuery().toString());
        dbConfItemType.setIdIndex(configurationItemType.getIdIndex());
        dbConfItemType.setLastUpdatedIndex(configurationItemType.getLastUpdatedIndex());
        dbConfItemType.setCollectionWeight(configurationItemType.getCollectionWeight());
        dbConfItemType.setCollectable(configurationItemType.isCollectable());
        dbConfItemType.setFilterVisible(configurationItemType.isFilterVisible());
        dbConfItemType.setDefaultFilterEnabled(configurationItemType.isDefaultFilterEnabled());

        if (configurationItemType.getDisplayName() != null) {
            dbConfItemType.setDisplayNameFormat(configurationItemType.getDisplayName().getFormat());
        } else {
            dbConfItemType.setDisplayNameFormat(null);
        }

        dbConfItemType.save();
        for (ParameterType parameterType : configurationItemType.getParameterTypes()) {
            updateParameterType(configurationItemType.getKey(), parameterType);
        }
    }

    @Override
    public void checkReferenceParameters() throws D42Exception {
        for (ConfigurationItemType cit : getSchema()) {
            for (ParameterType parameterType : cit.getParameterTypes()) {
                if (parameterType instanceof ReferenceParameterType) {
                    ConfigurationItemType configurationItemType = getSchema().getByKey(
                            ((ReferenceParameterType) parameterType).getConfigurationItemKey()
                    );
                    if (configurationItemType != null && configurationItemType.isCollectable()) {
                        parameterType.setEnabled(true);
                    } else {
                        parameterType.setEnabled(false);
                    }
                    updateParameterType(cit.getKey(), parameterType);
                }
            }
        }
    }

    @Override
    public void deleteConfigurationItemTypeByKey(String key) {
        Query query = Query.select().where("KEY = ?", key);
        ConfigurationItemTypeAO[] dbConfItemTypes = ao.find(ConfigurationItemTypeAO.class, query);
        if (dbConfItemTypes != null && dbConfItemTypes.length > 0) {
            ConfigurationItemTypeAO dbConfItemToDelete = dbConfItemTypes[0];
            if (dbConfItemToDelete.getParameterTypes() != null) {
                for (ParameterTypeAO dbParameterType : dbConfItemToDelete.getParameterTypes()) {
                    ao.delete(dbParameterType);
                }
            }
            ao.delete(dbConfItemToDelete);
        }
    }

    /**
     * Finds a parameter type by joining to its owning CI type and matching both keys. With
     * `createIfNotExist`, a missing row is created holding only the key and the parent link, for
     * the caller to fill. If the CI type itself is absent, it throws instead.
     */
    private ParameterTypeAO getParameterTypeAO(String configurationItemTypeKey, String parameterKey, boolean createIfNotExist)
            throws D42Exception {
        Query query = Query.select()
                .alias(ParameterTypeAO.class, "D42PTYPE")
                .alias(ConfigurationItemTypeAO.class, "D42CIT")
                .join(ConfigurationItemTypeAO.class, join("D42PTYPE", "CONF_ITEM_TYPE_ID", "D42CIT", "ID"))
                .where("D42CIT.KEY = ? AND D42PTYPE.KEY = ?", configurationItemTypeKey, parameterKey);
        ParameterTypeAO[] dbParameterType = ao.find(ParameterTypeAO.class, query);
        if (dbParameterType != null && dbParameterType.length > 0) {
            return dbParameterType[0];
        } else if (!createIfNotExist) {
            return null;
        }
        ConfigurationItemTypeAO dbConfigurationItemType = getConfigurationItemTypeAOByKey(configurationItemTypeKey);
        if (dbConfigurationItemType == null) {
            throw new D42Exception("No key provided");
        }
        return ao.create(ParameterTypeAO.class,
                new DBParam("KEY", parameterKey),
                new DBParam("CONF_ITEM_TYPE_ID", dbConfigurationItemType));
    }

    /**
     * Accepts only a whole value of the form "{ref:" digits "}", e.g. "{ref:42}" gives 42;
     * "x{ref:42}", "{ref:}" or plain text give null. A digit run beyond the long range makes
     * `Long.valueOf` throw `NumberFormatException`.
     */
    private Long resolveReference(String value) {
        Pattern pattern = Pattern.compile("^\\{ref:(\\d+)}$");
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            return Long.valueOf(matcher.group(1));
        }
        return null;
    }

    /**
     * The connector is concatenated into the WHERE text, so only "AND" or "OR" (any case,
     * surrounding spaces trimmed) can pass; " or " becomes "OR" and anything else throws.
     */
    private String toSqlConnector(String condition) {
        String normalized = StringUtils.trimToEmpty(condition).toUpperCase(Locale.ROOT);
        if ("AND".equals(normalized) || "OR".equals(normalized)) {
            return normalized;
        }
        throw new IllegalArgumentException("Unsupported filter condition: " + condition);
    }

    /**
     * Builds one joined alias D42PARn per parameter filter, n counting from 1, so that every
     * filter must match its own parameter row of the CI. The first filter also fixes the CI type.
     * Later filters require a different row from the previous alias. Values are bound as
     * parameters. A null filter value becomes "" and thus "%%".
     */
    private Query getQueryConfigurationItemsBySearchFilter(ConfigurationItemFilter configurationItemFilter) {
        Query query = MultiQuery.select()
                .from(ConfigurationItemAO.class)
                .alias(ConfigurationItemAO.class, "D42CI");
        int parameterNumber = 0;
        StringBuilder whereQuery = new StringBuilder();
        List<Object> whereParam = new ArrayList<Object>();
        for (ParameterFilter parameterFilter : configurationItemFilter) {
            parameterNumber++;
            String parameterKey = parameterFilter.getType().getKey();
            String value = StringUtils.defaultString(parameterFilter.getFilterValue());
            query.alias(ParameterAO.class, "D42PAR" + parameterNumber);
            query.join(ParameterAO.class, join("D42CI", "ID", "D42PAR" + parameterNumber, "CONF_ITEM_ID"));

            if (parameterNumber == 1) {
                whereQuery.append("D42CI.TYPE_KEY = ?")
                        .append(" AND ")
                        .append("D42PAR").append(parameterNumber).append(".").append("TYPE_KEY").append(" = ?");

                whereParam.add(configurationItemFilter.getType().getKey());
                whereParam.add(parameterKey);
            } else {
                whereQuery.append(" AND ")
                        .append("D42PAR").append(parameterNumber - 1).append(".").append("ID").append(" <> ").append("D42PAR").append(parameterNumber).append(".\"").append("ID").append("\"")
                        .append(" AND ")
                        .append("D42PAR").append(parameterNumber).append(".").append("TYPE_KEY").append(" = ?");
                whereParam.add(parameterKey);
            }

            List<String> list = parameterFilter.getCondition();
            String cond;

            // single item
            if (list.isEmpty()) {
                Long refId = resolveReference(value);
                if (refId != null) {
                    whereQuery.append(" AND ");
                    whereQuery.append("D42PAR").append(parameterNumber).append(".").append("PARAMETER_CONF_ITEM_STORAGE_ID").append(" = ?").append(" ");
                    whereParam.add(refId);

                } else {
                    whereQuery.append(" AND ");
                    whereQuery.append("D42PAR").append(parameterNumber).append(".").append("VALUE").append(" LIKE ?").append(" ");
                    whereParam.add("%" + value + "%");
                }
            } else {
                // multi-item
                cond = toSqlConnector(list.get(0));
                // Removes the connector from the list returned by `getCondition`, so the loop
                // below sees only values.
                list.remove(0);
                whereQuery.append(" AND (");
                for (Iterator<String> iterator = list.iterator(); iterator.hasNext(); ) {
                    String val = iterator.next();
                    Long refId = resolveReference(val);

                    if (refId != null) {
                        whereQuery.append("D42PAR").append(parameterNumber).append(".").append("PARAMETER_CONF_ITEM_STORAGE_ID").append(" = ?").append(" ");
                        // The connector goes only between values, never after the last one before
                        // the closing parenthesis.
                        if (iterator.hasNext()) {
                            whereQuery.append(cond + " ");
                        }
                        whereParam.add(refId);

                    } else {
                        whereQuery.append("D42PAR").append(parameterNumber).append(".").append("VALUE").append(" LIKE ?").append(" ");
                        if (iterator.hasNext()) {
                            whereQuery.append(cond + " ");
                        }
                        whereParam.add("%" + val + "%");
                    }
                }
                whereQuery.append(")");
            }
        }
        query.where(whereQuery.toString(), whereParam.toArray());
        return query;
    }

    private int getCountConfigurationItemsBySearchFilter(ConfigurationItemFilter configurationItemFilter) {
        Query query = getQueryConfigurationItemsBySearchFilter(configurationItemFilter);
        // Counts with the same joins and conditions as the paged read, without order or limit.
        return ao.count(ConfigurationItemAO.class, query);
    }

    /**
     * Same query as the count, ordered by cached name so offset/limit pages are stable.
     */
    private ConfigurationItemAO[] getDbConfigurationItemsBySearchFilter(ConfigurationItemFilter configurationItemFilter, int offset, int limit) {
        Query query = getQueryConfigurationItemsBySearchFilter(configurationItemFilter);
        query.order("CACHED_DISPLAY_NAME ASC");
        query.limit(limit).offset(offset);
        return ao.find(ConfigurationItemAO.class, query);
    }

    @Override
    public void updateParameterType(@Nonnull String configurationItemTypeKey, @Nonnull ParameterType parameterType) throws D42Exception {
        String parameterTypeKey = parameterType.getKey();
        if (configurationItemTypeKey != null && parameterTypeKey != null) {
            ParameterTypeAO dbParamType = getParameterTypeAO(configurationItemTypeKey, parameterTypeKey, true);
            dbParamType.setName(parameterType.getName());
            dbParamType.setDescription(parameterType.getDescription());
            dbParamType.setParameterValueType(parameterType.getValueType());
            dbParamType.setViewWeight(parameterType.getViewWeight());
            dbParamType.setAdditionalTypeData(parameterType.getAdditionalTypeData());
            dbParamType.setSearchEnabled(parameterType.isSearchEnabled());
            dbParamType.setDefaultFilterEnabled(parameterType.isDefaultFilterViewEnabled());
            dbParamType.setEnabled(parameterType.isEnabled());
            dbParamType.save();
        }
    }

    @Override
    public void removeParameterType(String configurationItemTypeKey, String parameterKey) throws D42Exception {
        ParameterTypeAO dbParamType = getParameterTypeAO(configurationItemTypeKey, parameterKey, false);
        if (dbParamType != null) {
            ao.delete(dbParamType);
        }
    }

    @Override
    public void importSchema(Schema schema) throws D42Exception {
        ao.delete(ao.find(ParameterTypeAO.class));
        ao.delete(ao.find(ConfigurationItemTypeAO.class));
        mergeSchema(schema);
    }

    @Override
    public void mergeSchema(Schema schema) throws D42Exception {
        for (ConfigurationItemType configurationItemType : schema) {
            saveConfigurationItemType(configurationItemType);
        }
    }

    @Override
    public void importDefaultSchema(boolean deleteExisting) throws D42Exception {
        String defaultSchemaPath;
        if (d42SupportManager.getCurrentSupportedVersion() >= D42Version.SERVICE_REWRITE_VERSION.getLong()) {
            defaultSchemaPath = "/com/evvelia/atlas/default-schema-v2.json";
        } else {
            defaultSchemaPath = "/com/evvelia/atlas/default-schema.json";
        }

        InputStream is = ClassLoaderUtils.getResourceAsStream(defaultSchemaPath, this.getClass());
        if (is != null) {
            try {
                String stringSchema = IOUtils.toString(is);
                ParameterDonor schemaDonor = JsonUtil.jsonStringToMapDonor(stringSchema);
                if (schemaDonor == null) {
                    throw new D42Exception("Failed to parse loaded schema from json");
                }
                Schema schema = new Schema(schemaDonor);
                if (deleteExisting) {
                    importSchema(schema);
                } else {
                    mergeSchema(schema);
                }
            } catch (IOException e) {
                throw new D42Exception("Failed to load default resource", e);
            } finally {
                IOUtils.closeQuietly(is);
            }
        } else {
            throw new D42Exception("No default resource found");
        }
    }
}
