package com.evvelia.atlas.common.model.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

/**
 * A precomputed match: the item passes the item type filter.
 */
@Table("D42FCI")
public interface FilteredConfigurationItemAO extends Entity {

    ConfigurationItemAO getConfItem();
    void setConfItem(ConfigurationItemAO confItem);

    ConfigurationItemFilterAO getConfItemFilter();
    void setConfItemFilter(ConfigurationItemFilterAO confItemFilter);
}
