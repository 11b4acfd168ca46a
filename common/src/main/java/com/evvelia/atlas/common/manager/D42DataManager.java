/*
 * Declares the plug-in's store for configuration items (CIs), filters and the schema of CI types.
 * Callers read pages of active CIs as PartialCIList and save filters together with their stored
 * matches. They also edit or import the schema, which decides how stored CIs are turned back into
 * model objects.
 */
package com.evvelia.atlas.common.manager;

import com.evvelia.atlas.common.model.core.ConfigurationItem;
import com.evvelia.atlas.common.model.core.ConfigurationItemFilter;
import com.evvelia.atlas.common.model.core.Filter;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.core.schema.ParameterType;
import com.evvelia.atlas.common.model.core.schema.Schema;
import com.evvelia.atlas.common.util.D42Exception;
import com.evvelia.atlas.common.util.PartialCIList;

import java.util.List;

/**
 * The plug-in's store: configuration items, filters and the schema of item types.
 */
public interface D42DataManager {

    ConfigurationItem getByStorageId(long storageId, ConfigurationItemType type) throws D42Exception;

    int getDbActiveByTypeCount(ConfigurationItemType type, String term);

    /**
     * A null, primitive or unsaved filter (id 0) lists all active CIs of the type. Any other
     * filter returns only the CIs its last applyFilter matched, paged by offset and limit.
     */
    PartialCIList getActiveByType(ConfigurationItemType type, ConfigurationItemFilter ciFilter, String term, int offset, int limit) throws D42Exception;

    PartialCIList getSearchResult(ConfigurationItemFilter searchFilter, int offset, int limit) throws D42Exception;

    void checkManualUpdates() throws D42Exception;

    ConfigurationItem getOneByParameter(String value, ParameterType parameterType, ConfigurationItemType configurationItemType) throws D42Exception;

    void deactivateCIs(ConfigurationItemType type);

    /**
     * With deactivateCIs true, all active CIs of the first item's type are disabled first, so CIs
     * missing from the batch stay disabled.
     */
    void createOrUpdateCIs(List<ConfigurationItem> configurationItems, boolean deactivateCIs);

    void deleteAoData(boolean deleteSchema);

    void removeFilter(long firstLevelId, long secondLevelId);

    /**
     * Writes the generated ids back into the passed filter, then runs applyFilter with the same
     * limit, which must be above zero.
     */
    void setFilter(Filter filter, int limit) throws D42Exception;

    List<Filter> getNonPrimitiveFilters() throws D42Exception;

    /**
     * When the exact pair is missing, falls back to the (0, 0) template and then to the default
     * filter.
     */
    Filter getFilter(long firstLevelId, long secondLevelId) throws D42Exception;

    void applyFilter(Filter filter, int limit) throws D42Exception;

    List<Filter> getFirstLevelFilters(long firstLevelId) throws D42Exception;

    List<Filter> getFilterTemplates() throws D42Exception;

    Schema getSchema();

    Schema getCollectableSchema();

    ConfigurationItemType getConfigurationItemTypeByKey(String key);

    ConfigurationItemType getConfigurationItemTypeByName(String name);

    void saveConfigurationItemType(ConfigurationItemType configurationItemType) throws D42Exception;

    void checkReferenceParameters() throws D42Exception;

    void deleteConfigurationItemTypeByKey(String key);

    void updateParameterType(String configurationItemTypeKey, ParameterType parameterType) throws D42Exception;

    void removeParameterType(String configurationItemTypeKey, String parameterKey) throws D42Exception;

    /**
     * Removes every stored type before merging, whereas mergeSchema only upserts by key.
     */
    void importSchema(Schema schema) throws D42Exception;

    void mergeSchema(Schema schema) throws D42Exception;

    void importDefaultSchema(boolean deleteExisting) throws D42Exception;
}
