/*
 * Stores configuration items, their parameters, the type schema that describes them, and saved
 * filters in Active Objects tables, and converts between those rows and the core model objects.
 * Reads go through the convert overloads: each row's type is looked up again by key, so rows whose
 * type was deleted or disabled are dropped from results. Writes replace a configuration item's
 * parameter rows wholesale, and a reference parameter keeps the target's storage id so the link to
 * the target row can be filled in later. Saving a filter rewrites its child rows, writes the new
 * row IDs back into the model, and then runs applyFilter; applyFilter pages through active items
 * and records the matches that getActiveByType later joins against. The schema can be merged or
 * fully replaced, either from a given Schema or from a bundled JSON resource chosen by the
 * supported version.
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
import com.evvelia.atlas.common.model.core.MultiConfigurationItemParameter;
import com.evvelia.atlas.common.model.core.MultiParameter;
import com.evvelia.atlas.common.model.core.Parameter;
import com.evvelia.atlas.common.model.core.ParameterFilter;
import com.evvelia.atlas.common.model.core.SimpleParameter;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemDisplayName;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.core.schema.MultiReferenceParameterType;
import com.evvelia.atlas.common.model.core.schema.ParameterType;
import com.evvelia.atlas.common.model.core.schema.ReferenceParameterType;
import com.evvelia.atlas.common.model.core.schema.Schema;
import com.evvelia.atlas.common.model.serialization.ParameterDonor;
import com.evvelia.atlas.common.util.D42Exception;
import com.evvelia.atlas.common.util.D42Version;
import com.evvelia.atlas.common.util.JsonUtil;
import com.evvelia.atlas.common.util.MultiQuery;
import com.evvelia.atlas.common.util.PartialCIList;
import com.evvelia.atlas.common.util.ValuesHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Apart from the two injected collaborators and the static logger it keeps no state, so each call
 * reads from or writes to the database directly.
 */
public class D42DataManagerImpl implements D42DataManager {
    /**
     * Every query, create, count and delete goes through this handle; entities it returns are live
     * rows whose setters are stored when save() is called.
     */
    private final ActiveObjects ao;
    /**
     * Supplies the supported and detected versions that decide whether the manual upgrade runs and
     * which default schema resource is loaded.
     */
    private final D42SupportManager d42SupportManager;

    public D42DataManagerImpl(ActiveObjects ao, D42SupportManager d42SupportManager) {
        this.ao = ao;
        this.d42SupportManager = d42SupportManager;
    }

    /**
     * Returns null when the parameter's type row is missing or disabled, or when a single
     * reference cannot be resolved; callers pass false for nested items so that the item behind a
     * reference is not expanded a second level.
     */
    private Parameter convert(ParameterAO dbParameter, boolean restoreCiParameters) throws D42Exception {
        String configurationItemTypeKey = dbParameter.getConfItem().getTypeKey(); // Can't be null, because of relation
        String parameterKey = dbParameter.getTypeKey(); // Can't be null, because of the same reason
        // The type is found by the pair of owning item type key and parameter key, which costs one
        // joined query per parameter row; false means a missing type row is not created here.
        ParameterTypeAO dbParameterType = getParameterTypeAO(configurationItemTypeKey, parameterKey, false);
        Parameter parameter = null;
        if (dbParameterType != null) {
            ParameterType parameterType = convert(dbParameterType);
            // Disabled types are skipped entirely; checkReferenceParameters disables references
            // whose target type is missing or not collectable.
            if (!parameterType.isEnabled()) {
                return null;
            }
            // When restoreCiParameters is false, reference types fall through to the simple branch
            // and keep the raw stored value.
            if (parameterType instanceof ReferenceParameterType && restoreCiParameters) { // Special work for reference ci
                parameter = new ConfigurationItemParameter(parameterType);
                ConfigurationItemAO dbParameterConfigurationItem = dbParameter.getParameterConfItem();
                // The row keeps the target's storage id; the first read finds the target by
                // storage id and type key and saves the relation so later reads can use it. If no
                // target is found, a null link is saved and the lookup runs again on the next
                // read.
                if (dbParameterConfigurationItem == null) { // We will now hit the DB, but only once
                    long parameterConfigurationItemStorageId = dbParameter.getParameterConfItemStorageId();
                    // The target's type key comes from the parameter type definition, not from the
                    // stored row.
                    String parameterConfigurationItemTypeKey = ((ReferenceParameterType) parameterType).getConfigurationItemKey();
                    ConfigurationItemType parameterConfigurationItemType = getConfigurationItemTypeByKey(parameterConfigurationItemTypeKey);
                    dbParameterConfigurationItem = findByStorageId(parameterConfigurationItemStorageId, parameterConfigurationItemType);
                    dbParameter.setParameterConfItem(dbParameterConfigurationItem);
                    dbParameter.save();
                }
                // The target item is converted with restoreCiParameters false, so its own
                // reference parameters stay as raw values and the recursion stops after one level.
                if (dbParameterConfigurationItem != null) {
                    ((ConfigurationItemParameter) parameter).setConfigurationItem(convert(dbParameterConfigurationItem, false));
                } else {
                    // An unresolved single reference makes the whole parameter null rather than an
                    // empty reference.
                    return null;
                }
            } else if (parameterType instanceof MultiReferenceParameterType && restoreCiParameters) { // Special work for array of reference ci if we already have value
                MultiReferenceParameterType multiReferenceParameterType = (MultiReferenceParameterType) parameterType;
                MultiConfigurationItemParameter multiCIParameter = new MultiConfigurationItemParameter(multiReferenceParameterType);
                List<Integer> childrenParameterIds = ValuesHelper.getIdsListFromString(dbParameter.getValue());
                for (Integer childrenParameterId : childrenParameterIds) {
                    // getByStorageId converts with restoreCiParameters true, so unlike the
                    // single-reference case the children's own references are expanded too; an id
                    // with no matching item is skipped.
                    ConfigurationItem ci = getByStorageId(childrenParameterId, getConfigurationItemTypeByKey(multiReferenceParameterType.getConfigurationItemKey()));
                    if (ci != null) {
                        // Each child gets its own reference type, with idIndex set to the child's
                        // storage id and its key set to the resolved item's type key.
                        ReferenceParameterType referenceParameterType = new ReferenceParameterType();
                        referenceParameterType.setIdIndex(childrenParameterId);
                        referenceParameterType.setConfigurationItemKey(ci.getType().getKey());
                        ConfigurationItemParameter childrenParameter = new ConfigurationItemParameter(referenceParameterType);
                        childrenParameter.setConfigurationItem(ci);
                        //reference value is parameter id.
                        childrenParameter.setValue(childrenParameterId.toString());
                        multiCIParameter.addParameter(childrenParameter);
                    }
                }
                parameter = multiCIParameter;
            } else { // Simple parameter
                // Also reached for reference and multi-reference types when restoreCiParameters is
                // false.
                parameter = new SimpleParameter(parameterType);
                parameter.setValue(dbParameter.getValue());
            }
        }
        return parameter;
    }

    /**
     * Same lazy resolution as in the single-reference branch of convert, but the target type key
     * is passed in; the looked-up row, which may be null, is saved onto the parameter.
     */
    private ConfigurationItemAO getDbConfigurationItemAO(ParameterAO dbParameter, String parameterConfigurationItemTypeKey) {
        ConfigurationItemAO dbParameterConfigurationItem = dbParameter.getParameterConfItem();
        if (dbParameterConfigurationItem == null) { // We will now hit the DB, but only once
            long parameterConfigurationItemStorageId = dbParameter.getParameterConfItemStorageId();
            ConfigurationItemType parameterConfigurationItemType = getConfigurationItemTypeByKey(parameterConfigurationItemTypeKey);
            dbParameterConfigurationItem = findByStorageId(parameterConfigurationItemStorageId, parameterConfigurationItemType);
            dbParameter.setParameterConfItem(dbParameterConfigurationItem);
            dbParameter.save();
        }
        return dbParameterConfigurationItem;
    }

    /**
     * Returns null for a null row or when the row's type key no longer exists in the schema. The
     * result carries the row ID as id and the external storage id separately.
     */
    private ConfigurationItem convert(ConfigurationItemAO dbCi, boolean restoreCiParameters) throws D42Exception {
        ConfigurationItem configurationItem = null;
        if (dbCi != null) {
            // This reloads the type with all its parameter types on every conversion.
            ConfigurationItemType configurationItemType = this.getConfigurationItemTypeByKey(dbCi.getTypeKey());
            if (configurationItemType != null) {
                configurationItem = new ConfigurationItem(configurationItemType);
                configurationItem.setActivityState(dbCi.getActivityState());
                configurationItem.setId(dbCi.getID());
                configurationItem.setStorageId(dbCi.getStorageId());
                if (dbCi.getParameters() != null) {
                    for (ParameterAO dbParameter : dbCi.getParameters()) {
                        // Each parameter is converted on its own, so one item costs several
                        // queries per parameter.
                        configurationItem.addParameter(convert(dbParameter, restoreCiParameters));
                    }
                }
            }
        }
        return configurationItem;
    }

    @Override
    public ConfigurationItem getByStorageId(long storageId, ConfigurationItemType type) throws D42Exception {
        ConfigurationItemAO dbCi = this.findByStorageId(storageId, type);
        return this.convert(dbCi, true);
    }

    /**
     * Shared by the page query and the count query, so the total and the pages use the same
     * conditions. The term is matched as a substring of the display name, which createOrUpdateCI
     * stores lowercased; lowering the term makes the match case-insensitive, e.g. "Web" becomes
     * "%web%".
     */
    private Query getDbActiveByTypeQuery(ConfigurationItemType type, String term) {
        String queryWhere = "TYPE_KEY = ? AND ACTIVITY_STATE = ?";
        Query query = Query.select();
        if (StringUtils.isNotBlank(term)) {
            queryWhere += " AND CACHED_DISPLAY_NAME LIKE ?";
            // Three placeholders need three values; the term pattern is only bound when the LIKE
            // clause was appended.
            query.where(queryWhere, type.getKey(), ConfigurationItemState.ACTIVE,
                    "%" + term.toLowerCase() + "%");
        } else {
            query.where(queryWhere, type.getKey(), ConfigurationItemState.ACTIVE);
        }
        return query;
    }

    /**
     * The page is ordered by the cached display name so offsets stay stable between calls.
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
     * Inner join to the match rows that applyFilter recorded, so only items that passed this item
     * filter at its last application are returned. Example: join("D42FCI", "CONF_ITEM_ID",
     * "D42CI", "ID") gives "D42FCI.CONF_ITEM_ID = D42CI.ID".
     */
    private Query getDbActiveByFilteredTypeQuery(ConfigurationItemType type, ConfigurationItemFilter ciFilter, String term) {
        Query query = Query.select()
                .alias(ConfigurationItemAO.class, "D42CI")
                .alias(FilteredConfigurationItemAO.class, "D42FCI")
                .join(
                        FilteredConfigurationItemAO.class,
                        join("D42FCI", "CONF_ITEM_ID", "D42CI", "ID")
                );
        String queryWhere = "TYPE_KEY = ? AND ACTIVITY_STATE = ? AND CONF_ITEM_FILTER_ID = ?";
        if (StringUtils.isNotBlank(term)) {
            queryWhere += " AND CACHED_DISPLAY_NAME LIKE ?";
            query.where(
                    queryWhere,
                    type.getKey(),
                    ConfigurationItemState.ACTIVE,
                    ciFilter.getConfigurationItemFilterId(),
                    "%" + term.toLowerCase() + "%"
            );
        } else {
            query.where(
                    queryWhere,
                    type.getKey(),
                    ConfigurationItemState.ACTIVE,
                    ciFilter.getConfigurationItemFilterId()
            );
        }
        return query;
    }

    /**
     * Count version of the filtered query, used as the total for paging.
     */
    private int getDbActiveByFilteredTypeCount(ConfigurationItemType type, ConfigurationItemFilter ciFilter, String term) {
        Query query = getDbActiveByFilteredTypeQuery(type, ciFilter, term);
        return ao.count(ConfigurationItemAO.class, query);
    }

    /**
     * Same ordering and paging as the unfiltered page query.
     */
    private ConfigurationItemAO[] getDbActiveByFilteredType(ConfigurationItemType type, ConfigurationItemFilter ciFilter, String term, int offset, int limit) {
        Query query = getDbActiveByFilteredTypeQuery(type, ciFilter, term);
        query.order("CACHED_DISPLAY_NAME ASC");
        query.limit(limit);
        query.offset(offset);
        return ao.find(ConfigurationItemAO.class, query);
    }

    @Override
    public PartialCIList getActiveByType(ConfigurationItemType type, ConfigurationItemFilter ciFilter, String term, int offset, int limit) throws D42Exception {
        ConfigurationItemAO[] dbCis = null;
        int total = 0;
        // A configuration item filter id of 0 means the filter has not been stored yet, so there
        // are no match rows to join.
        if (ciFilter != null && !ciFilter.isPrimitive() && ciFilter.getConfigurationItemFilterId() != 0) {
            total = getDbActiveByFilteredTypeCount(type, ciFilter, term);
            dbCis = getDbActiveByFilteredType(type, ciFilter, term, offset, limit);
        }
        // A null or primitive filter leaves total at 0, so this plain path always runs for them;
        // it also runs when the filtered count is 0.
        if (total == 0) {
            dbCis = getDbActiveByType(type, term, offset, limit);
            total = getDbActiveByTypeCount(type, term);
            if (ciFilter != null && !ciFilter.isPrimitive() && ciFilter.getConfigurationItemFilterId() != 0) {
                for (ParameterFilter parameterFilter : ciFilter.getSortedParameterFilters()) {
                    // Only switched-on parameter filters with a non-empty value prune anything.
                    if (!parameterFilter.getFilterValue().isEmpty() && parameterFilter.isSwitchedOn()) {
                        for (ConfigurationItemAO dbCi : dbCis) {
                            for (ParameterAO dbParameter : dbCi.getParameters()) {
                                // An item is removed when one of its parameters of the filter's
                                // key has a non-empty value that does not contain the filter
                                // value, ignoring case; e.g. filter "prod" against "Staging"
                                // removes it. Items lacking that parameter, or with an empty
                                // value, survive.
                                if (!dbParameter.getValue().isEmpty()
                                        && parameterFilter.getType().getKey().equalsIgnoreCase(dbParameter.getTypeKey())
                                        && !dbParameter.getLowercaseValue().contains(parameterFilter.getFilterValue().toLowerCase())) {
                                    // The for-each keeps walking the original array; removeElement
                                    // returns a new array, and when the item is already gone it
                                    // returns the same contents, so several mismatching parameters
                                    // still remove the item only once.
                                    dbCis = ArrayUtils.removeElement(dbCis, dbCi);
                                }
                            }
                        }
                    }
                }
                // Once pruned, the total is the count of survivors on this page only, not across
                // all pages; e.g. limit 20 with 3 removed gives 17.
                total = dbCis.length;
            }
        }
        PartialCIList result = new PartialCIList();
        // Rows whose type no longer exists convert to null and are skipped, but total is not
        // reduced for them.
        for (ConfigurationItemAO dbCi : dbCis) {
            ConfigurationItem configurationItem = this.convert(dbCi, true);
            if (configurationItem != null) {
                result.add(configurationItem);
            }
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
            ConfigurationItemAO[] dbCis = this.getDbConfigurationItemsBySearchFilter(searchFilter, offset, limit);
            for (ConfigurationItemAO dbCi : dbCis) {
                ConfigurationItem configurationItem = this.convert(dbCi, true);
                if (configurationItem != null) {
                    result.add(configurationItem);
                }
            }
        }
        result.setTotal(total);
        result.setLimit(limit);
        result.setOffset(offset);
        return result;
    }

    @Override
    public void checkManualUpdates() throws D42Exception {
        if (d42SupportManager.getCurrentSupportedVersion() < D42Version.SERVICE_REWRITE_VERSION.getLong()
                && d42SupportManager.getCurrentD42Version() >= D42Version.SERVICE_REWRITE_VERSION.getLong()) {
            d42SupportManager.runUpdateManual("service_rewrite_manual_upgrade", this);
        }
    }

    /**
     * The type must not be null because only its key is read.
     */
    private ConfigurationItemAO findByStorageId(long storageId, @Nonnull ConfigurationItemType type) {
        return findByStorageIdAndCITypeKey(storageId, type.getKey());
    }

    /**
     * A storage id of 0 means the item has no external id, so the method returns null without a
     * query; if several rows match, the first is used.
     */
    private ConfigurationItemAO findByStorageIdAndCITypeKey(long storageId, @Nonnull String typeKey) {
        if (storageId == 0L) return null;
        Query query = Query.select().where("STORAGE_ID = ? AND TYPE_KEY = ?", storageId, typeKey);
        return flattenArray(ao.find(ConfigurationItemAO.class, query));
    }

    /**
     * Finds items of the given type having a parameter of the given key whose stored value equals
     * value exactly (case-sensitive, no wildcards).
     */
    private ConfigurationItemAO[] findByParameter(String value, ParameterType parameterType, ConfigurationItemType type) {
        Query query = Query.select()
                .alias(ConfigurationItemAO.class, "D42CI")
                .alias(ParameterAO.class, "D42PAR")
                .join(
                        ParameterAO.class,
                        join("D42CI", "ID", "D42PAR", "CONF_ITEM_ID")
                )
                .where("D42CI.TYPE_KEY = ? AND D42PAR.TYPE_KEY = ? AND VALUE = ?",
                        type.getKey(), parameterType.getKey(), value);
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

    /**
     * Returns the first element, or null for a null or empty array.
     */
    private <T> T flattenArray(T[] array) {
        return array == null || array.length == 0 ? null : array[0];
    }

    /**
     * A null row is ignored.
     */
    private void deleteParameter(ParameterAO dbParameter) {
        if (dbParameter != null) {
            ao.delete(dbParameter);
        }
    }

    /**
     * Parameter rows are deleted one by one; createOrUpdateCI calls this before writing the new
     * set.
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
     * The lowercased copy is what getActiveByType tests with contains; StringUtils.lowerCase keeps
     * a null value null.
     */
    private ParameterAO storeParameter(ConfigurationItemAO dbCi, ParameterType type, String value) {
        return ao.create(ParameterAO.class,
                new DBParam("CONF_ITEM_ID", dbCi.getID()),
                new DBParam("TYPE_KEY", type.getKey()),
                new DBParam("VALUE", value),
                new DBParam("LOWERCASE_VALUE", StringUtils.lowerCase(value)));
    }

    /**
     * Flattens the model into rows: multi parameters are added recursively element by element; a
     * multi reference gets one row per target id; anything else gets one row plus reference
     * handling.
     */
    private void addParameter(ConfigurationItemAO dbCi, Parameter parameter) {
        log.debug("dbCI: " + dbCi);
        log.debug("parameter: " + parameter);
        // Each element is stored under its own type, so the group itself leaves no row.
        if (parameter instanceof MultiParameter) { //if D42 array of simple parameters or children
            for (Parameter singleParameter : (MultiParameter) parameter) {
                addParameter(dbCi, singleParameter);
            }
            return;
        } else if (parameter instanceof MultiConfigurationItemParameter) { //if D42 array of CI
            MultiConfigurationItemParameter multiCIParameter = (MultiConfigurationItemParameter) parameter;
            // ids come from the parameter's value string, the same format convert reads back.
            List<Integer> idsList = ValuesHelper.getIdsListFromString(multiCIParameter.getValue());

            for (Integer childrenParameterId : idsList) {
                // Every row of a multi reference carries the whole id list as its value; e.g. ids
                // 3 and 7 give two rows, both with value "[3,7]", with storage ids 3 and 7.
                ParameterAO dbMultiParameter = storeParameter(dbCi, parameter.getType(), idsList.toString().replaceAll(" ", ""));
                // The target may not be stored yet, so its storage id is kept even when no row is
                // found.
                ConfigurationItemAO storedDbCi = findByStorageIdAndCITypeKey(childrenParameterId,
                        ((MultiReferenceParameterType) multiCIParameter.getType()).getConfigurationItemKey());
                dbMultiParameter.setParameterConfItemStorageId(childrenParameterId);
                if (storedDbCi != null) {
                    dbMultiParameter.setParameterConfItem(storedDbCi);
                }
                dbMultiParameter.save();
            }
            return;
        }
        // Covers simple values and single references; the reference link is added afterwards
        // because it needs the new row.
        ParameterAO dbParameter = storeParameter(dbCi, parameter.getType(), parameter.getValue());
        //particular logic for CI is here
        saveCIParameter(parameter, dbParameter);
    }

    /**
     * For a collectable target only a link is stored, found by storage id; for a non-collectable
     * target the target item itself is written through createOrUpdateCI and linked. Nothing is
     * saved when the reference holds no item.
     */
    private void saveCIParameter(Parameter parameter, ParameterAO dbParameter) {
        if (parameter instanceof ConfigurationItemParameter) {
            ConfigurationItemParameter ciParameter = (ConfigurationItemParameter) parameter;
            if (ciParameter.getConfigurationItem() != null) {
                if (ciParameter.getConfigurationItem().getType().isCollectable()) {
                    long ciStorageId = ciParameter.getConfigurationItem().getStorageId();
                    // If the target is not stored yet, the link stays empty and the kept storage
                    // id lets convert fill it on a later read.
                    ConfigurationItemAO storedDbCi = findByStorageId(ciStorageId, ciParameter.getConfigurationItem().getType());
                    dbParameter.setParameterConfItemStorageId(ciStorageId);
                    if (storedDbCi != null) {
                        dbParameter.setParameterConfItem(storedDbCi);
                    }
                } else {
                    // createOrUpdateCI only looks up existing rows for collectable types, so each
                    // save of a non-collectable target creates a new item row.
                    ConfigurationItemAO createdDbCi = createOrUpdateCI(ciParameter.getConfigurationItem());
                    dbParameter.setParameterConfItem(createdDbCi);
                }
                dbParameter.save();
            }
        }
    }

    /**
     * Upserts by storage id only for collectable types with a non-zero storage id; otherwise a new
     * row is created. Each call reactivates the item and replaces all its parameter rows with the
     * model's parameters.
     */
    private ConfigurationItemAO createOrUpdateCI(@Nonnull ConfigurationItem configurationItem) {
        ConfigurationItemAO dbCi = null;
        if (configurationItem.getType().isCollectable()) {
            if (configurationItem.getStorageId() != 0L) {
                dbCi = findByStorageId(configurationItem.getStorageId(), configurationItem.getType());
            }
        }
        if (dbCi == null) {
            dbCi = ao.create(ConfigurationItemAO.class);
        }
        // Setting ACTIVE here undoes deactivateCIs for items that are sent again during a sync.
        dbCi.setActivityState(ConfigurationItemState.ACTIVE);
        dbCi.setStorageId(configurationItem.getStorageId());
        dbCi.setTypeKey(configurationItem.getType().getKey());
        // Stored lowercased so the lowercased LIKE term in getDbActiveByTypeQuery matches; a null
        // display name leaves the previous cached value.
        if (configurationItem.getDisplayName() != null) {
            dbCi.setCachedDisplayName(configurationItem.getDisplayName().toLowerCase());
        }
        // The item fields are saved before the parameters are cleared and rewritten.
        dbCi.save();
        // Parameters missing from the model are removed because the whole set is deleted and
        // rebuilt.
        clearParameters(dbCi);

        // Multi parameters!
        for (Parameter parameter : configurationItem) {
            // Each parameter is handed to addParameter, which does the flattening and reference
            // linking.
            addParameter(dbCi, parameter);
        }
        return dbCi;
    }

    @Override
    public void deactivateCIs(ConfigurationItemType type) {
        Query query = Query.select().where("TYPE_KEY = ? AND ACTIVITY_STATE = ?", type.getKey(), ConfigurationItemState.ACTIVE);
        ConfigurationItemAO[] dbCis = ao.find(ConfigurationItemAO.class, query);
        for (ConfigurationItemAO dbCi : dbCis) {
            dbCi.setActivityState(ConfigurationItemState.DISABLED);
            dbCi.save();
        }
    }

    @Override
    public void createOrUpdateCIs(@Nonnull List<ConfigurationItem> configurationItems, boolean deactivateCIs) {
        if (deactivateCIs && !configurationItems.isEmpty()) {
            deactivateCIs(configurationItems.get(0).getType());
        }
        for (ConfigurationItem configurationItem : configurationItems) {
            createOrUpdateCI(configurationItem);
        }
    }

    @Override
    public void deleteAoData(boolean deleteSchema) {
        ao.deleteWithSQL(FilteredConfigurationItemAO.class, "1=1");
        ao.deleteWithSQL(ParameterFilterAO.class, "1=1");
        ao.deleteWithSQL(ConfigurationItemFilterAO.class, "1=1");
        ao.deleteWithSQL(ParameterAO.class, "1=1");
        ao.deleteWithSQL(ConfigurationItemAO.class, "1=1");
        ao.deleteWithSQL(FilterAO.class, "1=1");
        ao.deleteWithSQL(D42SupportAO.class, "1=1");
        // The schema tables survive unless deleteSchema is set, so types can outlive a data reset.
        if (deleteSchema) {
            ao.deleteWithSQL(ParameterTypeAO.class, "1=1");
            ao.deleteWithSQL(ConfigurationItemTypeAO.class, "1=1");
        }
    }

    /**
     * For each item filter it deletes the recorded matches, then the parameter filters, then the
     * item filters themselves; the FilterAO row is kept. A null filter does nothing.
     */
    private void clearFilterParameters(FilterAO dbFilter) {
        if (dbFilter != null && dbFilter.getConfItemFilters() != null) {
            for (ConfigurationItemFilterAO dbConfigurationItemFilter : dbFilter.getConfItemFilters()) {
                clearFilteredValues(dbConfigurationItemFilter.getID());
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
        // Clearing first, even before a missing row is created, means a re-save never keeps stale
        // children or matches; a null row is accepted.
        clearFilterParameters(dbFilter);
        if (dbFilter == null) {
            // A new filter row is created with both level ids and the name; an existing one only
            // has its name updated.
            dbFilter = ao.create(FilterAO.class, new DBParam("FIRST_LEVEL_ID", filter.getFirstLevelId()),
                    new DBParam("SECOND_LEVEL_ID", filter.getSecondLevelId()),
                    new DBParam("NAME", filter.getName()));
        } else {
            dbFilter.setName(filter.getName());
            dbFilter.save();
        }
        //create/update ConfigurationItemFilter tables
        for (ConfigurationItemFilter configurationItemFilter : filter) {
            // SWITCHED_ON and the owning filter are stored per item filter; the match rows are
            // added later by applyFilter.
            ConfigurationItemFilterAO dbConfigurationItemFilterAO = ao.create(ConfigurationItemFilterAO.class,
                    new DBParam("TYPE_KEY", configurationItemFilter.getType().getKey()),
                    new DBParam("SWITCHED_ON", configurationItemFilter.isSwitchedOn()),
                    new DBParam("FILTER_ID", dbFilter));
            //create/update ParameterFilter tables
            for (ParameterFilter parameterFilter : configurationItemFilter) {
                ParameterFilterAO dbParameterFilter = ao.create(ParameterFilterAO.class, new DBParam("TYPE_KEY", parameterFilter.getType().getKey()),
                        new DBParam("SWITCHED_ON", parameterFilter.isSwitchedOn()),
                        new DBParam("VALUE", parameterFilter.getFilterValue()),
                        new DBParam("CONF_ITEM_FILTER_ID", dbConfigurationItemFilterAO));
                // The new row id goes back into the model.
                parameterFilter.setParameterFilterId(dbParameterFilter.getID());
            }
            // applyFilter stores matches under this id.
            configurationItemFilter.setConfigurationItemFilterId(dbConfigurationItemFilterAO.getID());
        }
        // The model now carries the row id of the saved filter.
        filter.setFilterId(dbFilter.getID());
        applyFilter(filter, limit);
    }

    /**
     * Returns null for a row without an owning item filter or whose parameter type no longer
     * exists; disabled parameter types are still returned here.
     */
    private ParameterFilter convert(@Nonnull ParameterFilterAO dbParameterFilter) throws D42Exception {
        if (dbParameterFilter.getConfItemFilter() == null) {
            return null;
        }
        String configurationItemTypeKey = dbParameterFilter.getConfItemFilter().getTypeKey();
        String typeKey = dbParameterFilter.getTypeKey();
        ParameterTypeAO dbParameterType = getParameterTypeAO(configurationItemTypeKey, typeKey, false);
        if (dbParameterType != null) {
            ParameterType parameterType = this.convert(dbParameterType);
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
     * Returns null when the item type key no longer exists; parameter filters that fail to convert
     * are left out.
     */
    private ConfigurationItemFilter convert(@Nonnull ConfigurationItemFilterAO dbConfigurationItemFilter) throws D42Exception {
        ConfigurationItemType configurationItemType = getConfigurationItemTypeByKey(dbConfigurationItemFilter.getTypeKey());
        ConfigurationItemFilter configurationItemFilter = null;
        if (configurationItemType != null) {
            configurationItemFilter = new ConfigurationItemFilter(configurationItemType);
            configurationItemFilter.setSwitchedOn(dbConfigurationItemFilter.isSwitchedOn());
            for (ParameterFilterAO dbParameterFilter : dbConfigurationItemFilter.getParameterFilters()) {
                ParameterFilter parameterFilter = this.convert(dbParameterFilter);
                if (parameterFilter != null) {
                    configurationItemFilter.setParameterFilter(parameterFilter);
                }
            }
            configurationItemFilter.setConfigurationItemFilterId(dbConfigurationItemFilter.getID());
        }
        return configurationItemFilter;
    }

    /**
     * A missing row yields the default filter built by Filter.createDefaultFilter. With
     * addCIFilters false only the level ids, name and id are filled, which is enough for listing.
     */
    private Filter convert(FilterAO dbFilter, boolean addCIFilters) throws D42Exception {
        if (dbFilter == null) {
            return Filter.createDefaultFilter(this);
        }
        Filter filter = new Filter(this, dbFilter.getFirstLevelId(), dbFilter.getSecondLevelId(), dbFilter.getName());
        if (addCIFilters) {
            for (ConfigurationItemFilterAO dbConfigurationItemFilter : dbFilter.getConfItemFilters()) {
                ConfigurationItemFilter ciFilter = this.convert(dbConfigurationItemFilter);
                if (ciFilter != null) {
                    filter.setConfigurationItemFilter(ciFilter);
                }
            }
        }
        filter.setFilterId(dbFilter.getID());
        if (addCIFilters) {
            // fillDefaults runs only when the item filters were loaded.
            filter.fillDefaults();
        }
        return filter;
    }

    /**
     * Ordered by second-level id ascending.
     */
    private FilterAO[] getDbFilters(long firstLevelId) {
        return ao.find(FilterAO.class, Query.select().where("FIRST_LEVEL_ID = ?", firstLevelId).order("SECOND_LEVEL_ID ASC"));
    }

    /**
     * First row for the exact pair of level ids, or null.
     */
    private FilterAO getDbFilter(long firstLevelId, long secondLevelId) {
        FilterAO[] dbFilter = ao.find(FilterAO.class,
                Query.select().where("FIRST_LEVEL_ID = ? AND SECOND_LEVEL_ID = ?", firstLevelId, secondLevelId));
        return flattenArray(dbFilter);
    }

    @Override
    public List<Filter> getNonPrimitiveFilters() throws D42Exception {
        FilterAO[] dbFilters = ao.find(FilterAO.class);
        List<Filter> result = new ArrayList<>();
        if (dbFilters != null) {
            for (FilterAO dbFilter : dbFilters) {
                Filter filter = this.convert(dbFilter, true);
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
        if (dbFilter == null) {
            if (firstLevelId != 0) {
                dbFilter = getDbFilter(0, 0);
            }
        }
        return convert(dbFilter, true);
    }

    /**
     * Deletes every recorded match for one item filter id.
     */
    private void clearFilteredValues(int configurationItemFilterId) {
        this.ao.deleteWithSQL(FilteredConfigurationItemAO.class, "CONF_ITEM_FILTER_ID = ?", configurationItemFilterId);
    }

    private void clearFilteredValues(ConfigurationItemFilter ciFilter) {
        this.clearFilteredValues(ciFilter.getConfigurationItemFilterId());
    }

    /**
     * Records the item's row id (set from getID in convert), not its storage id.
     */
    private FilteredConfigurationItemAO addFilteredValue(ConfigurationItem configurationItem, ConfigurationItemFilter ciFilter) {
        return ao.create(FilteredConfigurationItemAO.class, new DBParam("CONF_ITEM_ID", configurationItem.getId()),
                new DBParam("CONF_ITEM_FILTER_ID", ciFilter.getConfigurationItemFilterId()));
    }

    /**
     * Only items passing checkConfigurationItemFilter get a match row.
     */
    private void addFilteredValues(PartialCIList configurationItems, ConfigurationItemFilter ciFilter) {
        for (ConfigurationItem configurationItem : configurationItems) {
            if (configurationItem.checkConfigurationItemFilter(ciFilter)) {
                this.addFilteredValue(configurationItem, ciFilter);
            }
        }
    }

    /**
     * Rebuilds the match set for one item filter. Primitive filters are skipped, and unsaved ones
     * throw because match rows need the item filter id.
     */
    private void applyFilter(ConfigurationItemFilter ciFilter, int limit) throws D42Exception {
        if (ciFilter.isPrimitive()) {
            return; // primitive filter is non-functional
        }
        if (ciFilter.getConfigurationItemFilterId() == 0) {
            throw new D42Exception("Filter was not saved before the application");
        }
        clearFilteredValues(ciFilter);
        if (ciFilter.isPrimitive()) {
            return; // primitive filter is non-functional
        }
        //there is not simple SQL query, which help to filter by combination of several parameters
        //so the items are selected page by page, unfiltered, and checked here
        PartialCIList configurationItems = this.getActiveByType(ciFilter.getType(), null, null, 0, limit);
        this.addFilteredValues(configurationItems, ciFilter);
        int total = configurationItems.getTotal();
        // Offsets step by limit until the first page's total is covered; e.g. limit 100 and total
        // 250 read offsets 0, 100 and 200.
        int currentOffset = limit;
        while (total > currentOffset) {
            configurationItems = this.getActiveByType(ciFilter.getType(), null, null, currentOffset, limit);
            this.addFilteredValues(configurationItems, ciFilter);
            currentOffset += limit;
        }
    }

    @Override
    public void applyFilter(Filter filter, int limit) throws D42Exception {
        // Filters on first level 0 with a non-zero second level are skipped, e.g. (0, 3), while
        // (0, 0) is still applied.
        if (filter.getFirstLevelId() == 0L && filter.getSecondLevelId() != 0L) return;
        for (ConfigurationItemFilter ciFilter : filter) {
            log.debug("Applying the CI filter. Filter id: " + filter.getFilterId() +
                    ", CIFilter id: " + ciFilter.getConfigurationItemFilterId() + ", first level: " + filter.getFirstLevelId() + ", second level:" + filter.getSecondLevelId());
            this.applyFilter(ciFilter, limit);
        }
    }

    @Override
    public List<Filter> getFirstLevelFilters(long firstLevelId) throws D42Exception {
        FilterAO[] dbFilters = getDbFilters(firstLevelId);
        List<Filter> result = new ArrayList<>();
        boolean defaultFirstLevelFound = false;
        if (dbFilters != null && dbFilters.length > 0) {
            for (FilterAO dbFilter : dbFilters) {
                if (dbFilter.getSecondLevelId() == 0L) {
                    defaultFirstLevelFound = true;
                }
                result.add(this.convert(dbFilter, false));
            }
        }
        if (!defaultFirstLevelFound) {
            Filter defaultFilter = new Filter(this, firstLevelId, 0L, null);
            result.add(0, defaultFilter);
        }
        return result;
    }

    @Override
    public List<Filter> getFilterTemplates() throws D42Exception {
        return getFirstLevelFilters(0L);
    }

    /**
     * Builds an equality join condition, e.g. join("D42CI", "ID", "D42PAR", "CONF_ITEM_ID") gives
     * "D42CI.ID = D42PAR.CONF_ITEM_ID".
     */
    private String join(String table1, String column1, String table2, String column2) {
        return table1 + "." + column1 + " = " + table2 + "." + column2;
    }

    /**
     * Converts each matching type row with all its parameter types and wraps them in a Schema in
     * query order.
     */
    private Schema gatherSchemaByQuery(Query query) {
        ConfigurationItemTypeAO[] configurationItemTypes = ao.find(ConfigurationItemTypeAO.class, query);
        List<ConfigurationItemType> result = new ArrayList<>();
        if (configurationItemTypes != null) {
            for (ConfigurationItemTypeAO dbConfigurationItemType : configurationItemTypes) {
                ConfigurationItemType configurationItemType = this.convert(dbConfigurationItemType);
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
        Query query = Query.select()
                .where("COLLECTABLE = ?", true)
                .order("COLLECTION_WEIGHT ASC");
        return gatherSchemaByQuery(query);
    }

    @Override
    public ConfigurationItemType getConfigurationItemTypeByKey(String key) {
        ConfigurationItemTypeAO dbConfItemType = getConfigurationItemTypeAOByKey(key);
        return dbConfItemType != null ? this.convert(dbConfItemType) : null;
    }

    /**
     * First matching type row, or null.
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
     * A stored DOQL query that fails to parse is logged and left null, so one bad type does not
     * stop schema loading. Disabled parameter types are included too.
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
        List<ParameterType> parameterTypes = new ArrayList<>();
        for (ParameterTypeAO parameterType : parameterTypesAO) {
            parameterTypes.add(this.convert(parameterType));
        }
        configurationItemType.setParameterTypes(parameterTypes);
        return configurationItemType;
    }

    /**
     * The concrete type object comes from createParameter for the stored value type; the
     * instanceof checks on reference types in the other converters test this object.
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
        return dbConfItemType != null ? this.convert(dbConfItemType) : null;
    }

    /**
     * ao.create inserts the row at once, but the key set here is only stored when the caller saves
     * it.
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
            // A missing display name clears the stored format rather than keeping the old one.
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
                    ConfigurationItemType configurationItemType = getSchema().getByKey(((ReferenceParameterType) parameterType).getConfigurationItemKey());
                    if (configurationItemType == null || !configurationItemType.isCollectable()) {
                        parameterType.setEnabled(false);
                    } else {
                        parameterType.setEnabled(true);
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
     * Finds a parameter type by item type key and parameter key through a join. With
     * createIfNotExist, a new row is made with only its key and owner, and D42Exception is thrown
     * when the owning item type is missing.
     */
    private ParameterTypeAO getParameterTypeAO(String configurationItemTypeKey, String parameterKey, boolean createIfNotExist) throws D42Exception {
        Query query = Query.select()
                .alias(ParameterTypeAO.class, "D42PTYPE")
                .alias(ConfigurationItemTypeAO.class, "D42CIT")
                .join(
                        ConfigurationItemTypeAO.class,
                        join("D42PTYPE", "CONF_ITEM_TYPE_ID", "D42CIT", "ID")
                )
                .where("D42CIT.KEY = ? AND D42PTYPE.KEY = ?",
                        configurationItemTypeKey, parameterKey);

        ParameterTypeAO[] dbParameterType = ao.find(ParameterTypeAO.class, query);
        if (dbParameterType != null && dbParameterType.length > 0) {
            return dbParameterType[0];
        } else if (createIfNotExist) {
            ConfigurationItemTypeAO dbConfigurationItemType = getConfigurationItemTypeAOByKey(configurationItemTypeKey);
            if (dbConfigurationItemType == null) {
                throw new D42Exception("No key provided");
            } else {
                return ao.create(ParameterTypeAO.class,
                        new DBParam("KEY", parameterKey),
                        new DBParam("CONF_ITEM_TYPE_ID", dbConfigurationItemType));
            }
        }
        return null;
    }

    /**
     * Accepts exactly "{ref:" digits "}", e.g. "{ref:42}" gives 42; anything else gives null.
     * Digit strings beyond the long range make Long.valueOf throw NumberFormatException.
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
     * The operator is concatenated into the SQL text, not bound, so only AND or OR, in any case
     * and trimmed, is accepted; e.g. " or " gives "OR". Anything else throws
     * IllegalArgumentException.
     */
    private String joiningOperator(String cond) {
        String operator = StringUtils.trimToEmpty(cond);
        if ("AND".equalsIgnoreCase(operator) || "OR".equalsIgnoreCase(operator)) {
            return operator.toUpperCase();
        }
        throw new IllegalArgumentException("Unsupported filter condition: " + cond);
    }

    /**
     * Each parameter filter adds its own join alias D42PAR1, D42PAR2 and so on, restricted to that
     * filter's parameter key, and all filters are ANDed. Every parameter filter is used whether
     * switched on or not; an empty value becomes LIKE '%%'.
     */
    private Query getQueryConfigurationItemsBySearchFilter(ConfigurationItemFilter configurationItemFilter) {
        Query query = MultiQuery.select().from(ConfigurationItemAO.class)
                .alias(ConfigurationItemAO.class, "D42CI");
        int parameterNumber = 0;
        StringBuilder whereQuery = new StringBuilder();
        List<Object> whereParam = new ArrayList<>();
        for (ParameterFilter parameterFilter : configurationItemFilter) {
            parameterNumber++;
            String parameterKey = parameterFilter.getType().getKey();
            // A null filter value is treated as the empty string.
            String value = StringUtils.defaultString(parameterFilter.getFilterValue());

            // Aliases are numbered by position so the same parameter table can be joined once per
            // filter.
            query.alias(ParameterAO.class, "D42PAR" + parameterNumber);
            query.join(ParameterAO.class,
                    join("D42CI", "ID", "D42PAR" + parameterNumber, "CONF_ITEM_ID"));

            // The first alias also carries the item type condition, which is why its placeholders
            // start with the type key.
            if (parameterNumber == 1) {
                whereQuery.append("D42CI.TYPE_KEY = ? AND D42PAR")
                        .append(parameterNumber)
                        .append(".")
                        .append("TYPE_KEY")
                        .append(" = ?");
                whereParam.add(configurationItemFilter.getType().getKey());
                whereParam.add(parameterKey);
            } else {
                // Only consecutive aliases are required to be different parameter rows; e.g.
                // D42PAR1 and D42PAR3 are not compared.
                whereQuery.append(" AND ")
                        .append("D42PAR")
                        .append(parameterNumber - 1)
                        .append(".")
                        .append("ID")
                        .append(" <> ")
                        .append("D42PAR")
                        .append(parameterNumber)
                        .append(".")
                        .append("\"ID\"")
                        .append(" AND ")
                        .append("D42PAR")
                        .append(parameterNumber)
                        .append(".")
                        .append("TYPE_KEY")
                        .append(" = ?");
                whereParam.add(parameterKey);
            }
            // An empty list means a single plain value; otherwise the first entry is the joining
            // operator and the rest are values.
            List<String> list = parameterFilter.getCondition();
            if (list.isEmpty()) {
                // A reference value matches the stored target storage id exactly instead of
                // matching text.
                Long refId = resolveReference(value);//possibly reference filter
                if (refId != null) {
                    whereQuery.append(" AND ");
                    whereQuery.append("D42PAR")
                            .append(parameterNumber)
                            .append(".")
                            .append("PARAMETER_CONF_ITEM_STORAGE_ID")
                            .append(" = ? ");
                    whereParam.add(refId);
                } else {
                    whereQuery.append(" AND ");
                    whereQuery.append("D42PAR")
                            .append(parameterNumber)
                            .append(".")
                            .append("VALUE")
                            .append(" LIKE ? ");
                    // Substring match on the stored value, case as given, e.g. "web" is bound as
                    // "%web%".
                    whereParam.add("%" + value + "%");
                }
            } else {
                // first element is the condition joining the remaining values
                String cond = joiningOperator(list.get(0));
                // The operator is removed so that only values remain to iterate over.
                list.remove(0);

                whereQuery.append(" AND (");
                for (Iterator<String> it = list.iterator(); it.hasNext();) {
                    String val = it.next();

                    //we need check reference first ...
                    Long refId = resolveReference(val);//possibly reference filter
                    // e.g. list ["or", "{ref:5}", "web"] on alias 2 gives " AND
                    // (D42PAR2.PARAMETER_CONF_ITEM_STORAGE_ID = ? OR D42PAR2.VALUE LIKE ? )" with
                    // 5 and "%web%" bound.
                    if (refId != null) { // we need use actual ParameterConfItemStorageId value for content, based on refId.
                        whereQuery.append("D42PAR").append(parameterNumber)
                                .append(".")
                                .append("PARAMETER_CONF_ITEM_STORAGE_ID")
                                .append(" = ? ");
                        // The operator goes only between values, never after the last one.
                        if (it.hasNext()) {
                            whereQuery.append(cond + " ");
                        }

                        whereParam.add(refId);
                    } else {
                        whereQuery.append("D42PAR").append(parameterNumber)
                                .append(".")
                                .append("VALUE").append(" LIKE ? ");
                        if (it.hasNext()) {
                            whereQuery.append(cond + " ");
                        }
                        whereParam.add("%" + val + "%");
                    }
                }
                whereQuery.append(")");
            }
        }
        // Values were added in the same order as their placeholders were appended, which the
        // positional binding depends on.
        query.where(whereQuery.toString(), whereParam.toArray());
        return query;
    }

    /**
     * Count over the same conditions, used as the total of getSearchResult.
     */
    private int getCountConfigurationItemsBySearchFilter(ConfigurationItemFilter configurationItemFilter) {
        Query query = getQueryConfigurationItemsBySearchFilter(configurationItemFilter);
        return ao.count(ConfigurationItemAO.class, query);
    }

    /**
     * The page is ordered by display name, like the other listing queries.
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
        if (configurationItemTypeKey == null || parameterTypeKey == null) return;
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
                // The parse result is checked for null, and D42Exception is thrown when there is
                // no donor.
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

    /**
     * Used for debug output in addParameter and applyFilter and for DOQL parse errors in convert.
     */
    private static Logger.Log log = Logger.getInstance(D42DataManagerImpl.class);
}
