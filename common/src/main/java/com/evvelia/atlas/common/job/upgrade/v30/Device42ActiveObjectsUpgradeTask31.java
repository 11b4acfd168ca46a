/*
 * Upgrades the stored schema to model version 31 by filling a new type-key column on configuration
 * items, their filters, parameters and parameter filters. The tables are migrated first, then each
 * row's stored enum type name is turned into that enum's key and saved. Parameter keys can also be
 * renamed through a JSON mapping bundled on the classpath, grouped by configuration item type. If
 * that mapping can't be loaded, only the item and filter rows are migrated.
 */
package com.evvelia.atlas.common.job.upgrade.v30;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.extras.common.log.Logger;
import com.evvelia.atlas.common.model.serialization.ParameterDonor;
import com.evvelia.atlas.common.util.JsonUtil;
import com.evvelia.atlas.common.util.ObjectUtils;

import java.io.InputStream;

import net.java.ao.Entity;
import net.java.ao.Query;

import org.apache.commons.io.IOUtils;

public class Device42ActiveObjectsUpgradeTask31 implements ActiveObjectsUpgradeTask {

    public static Logger.Log log = Logger.getInstance(Device42ActiveObjectsUpgradeTask31.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("31");
    }

    /**
     * Walks every row matching the query in pages. It converts each row's type string to a
     * typeClass constant and stores that constant's key, renamed through keyMapping when the
     * mapping has an entry for it.
     */
    private <T1 extends Entity & MigrationTypeAO, T2 extends Enum<T2> & KeyContaining> void migrateKeyedObject(final ActiveObjects ao, final Class<T1> migrationClass, final Class<T2> typeClass, final Query query, final ParameterDonor keyMapping) {
        final int objectsAmount = ao.count(migrationClass, query);
        // The count is taken once, before paging. With 2500 rows the offsets are 0, 1000 and 2000,
        // and the last page holds up to 500 rows.
        for (int offset = 0; offset < objectsAmount; offset += 1000) {
            // The same query object is changed on each pass. Ordering by ID keeps the pages
            // stable, so no row is read twice or skipped between offsets.
            query.limit(1000).offset(offset).order("ID ASC");
            final T1[] items = ao.find(migrationClass, query);
            if (items != null) {
                for (final T1 item : items) {
                    final String enumTypeStringified = item.getType();
                    String key = null;
                    final KeyContaining enumType = ObjectUtils.enumValue(enumTypeStringified, typeClass, null);
                    // If the string doesn't resolve to a constant, instanceof fails on null and
                    // the row is saved with a null type key.
                    if (enumType instanceof KeyContaining) {
                        key = enumType.getKey();
                    }
                    // A mapping entry whose value is null leaves the original key in place. Any
                    // other value replaces the key by its toString.
                    if (keyMapping != null && key != null && keyMapping.contains(key)) {
                        final Object mappedKey = keyMapping.get(key);
                        key = mappedKey == null ? key : mappedKey.toString();
                    }
                    item.setTypeKey(key);
                    item.save();
                }
            }
        }
    }

    /**
     * For example, ("D42PAR", "CONF_ITEM_ID", "D42CI", "ID") gives "D42PAR.CONF_ITEM_ID =
     * D42CI.ID".
     */
    private String join(final String table1, final String column1, final String table2, final String column2) {
        return table1 + "." + column1 + " = " + table2 + "." + column2;
    }

    private void migrateCI(final ActiveObjects ao) {
        migrateKeyedObject(ao, ConfigurationItemAO.class, _ConfigurationItemType.class, Query.select(), null);
    }

    private void migrateCIFilter(final ActiveObjects ao) {
        migrateKeyedObject(ao, ConfigurationItemFilterAO.class, _ConfigurationItemType.class, Query.select(), null);
    }

    /**
     * Limits the parameters to those whose owning configuration item has the given type, so each
     * type's part of the mapping applies only to its own parameters.
     */
    private void migrateParameter(final ActiveObjects ao, final _ConfigurationItemType configurationItemType, final ParameterDonor parameterMapping) {
        final Query query = Query.select();
        query.alias(ParameterAO.class, "D42PAR")
                .alias(ConfigurationItemAO.class, "D42CI")
                .join(ConfigurationItemAO.class, join("D42PAR", "CONF_ITEM_ID", "D42CI", "ID"))
                .where("D42CI.TYPE = ?", configurationItemType);
        migrateKeyedObject(ao, ParameterAO.class, _ParameterType.class, query, parameterMapping);
    }

    private void migrateParameterFilter(final ActiveObjects ao, final _ConfigurationItemType configurationItemType, final ParameterDonor parameterMapping) {
        final Query query = Query.select();
        query.alias(ParameterFilterAO.class, "D42PARF")
                .alias(ConfigurationItemFilterAO.class, "D42CIF")
                .join(ConfigurationItemFilterAO.class, join("D42PARF", "CONF_ITEM_FILTER_ID", "D42CIF", "ID"))
                .where("D42CIF.TYPE = ?", configurationItemType);
        migrateKeyedObject(ao, ParameterFilterAO.class, _ParameterType.class, query, parameterMapping);
    }

    @Override
    public void upgrade(final ModelVersion modelVersion, final ActiveObjects ao) {
        log.info("Device42 schema is starting to upgrade to 31 version");
        // The tables must be migrated before the data passes, so the new type-key column exists
        // when setTypeKey and save run.
        ao.migrate(ConfigurationItemAO.class, ConfigurationItemFilterAO.class, FilterAO.class, ParameterAO.class, ParameterFilterAO.class);
        migrateCI(ao);
        migrateCIFilter(ao);
        ParameterDonor mappingDonor = null;
        // A missing resource or a failed read only logs an error. Rows already migrated above stay
        // saved either way.
        final InputStream is = ClassLoaderUtils.getResourceAsStream("/com/evvelia/atlas/upgrade-31-mapping.json", getClass());
        if (is != null) {
            try {
                final String mapping = IOUtils.toString(is);
                mappingDonor = JsonUtil.jsonStringToMapDonor(mapping);
            } catch (final Exception e) {
                log.error("Mapping json was not found, parameters were not migrated", e);
            } finally {
                IOUtils.closeQuietly(is);
            }
        } else {
            log.error("Mapping json was not found, parameters were not migrated");
        }
        // Parameter rows are migrated only when the mapping parsed. Otherwise their type keys are
        // left unset.
        if (mappingDonor != null) {
            for (final _ConfigurationItemType configurationItemType : _ConfigurationItemType.values()) {
                // The mapping is nested by configuration item type key. The inner object maps old
                // parameter keys to new ones and is shared by parameters and parameter filters of
                // that type.
                final ParameterDonor ciParameterMapping = mappingDonor.extractNestedObject(configurationItemType.getKey());
                migrateParameter(ao, configurationItemType, ciParameterMapping);
                migrateParameterFilter(ao, configurationItemType, ciParameterMapping);
            }
        }
        log.info("Device42 schema was upgraded to 31 version successfully");
    }
}
