package com.evvelia.atlas.common.model.ao;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

/**
 * A stored filter of one scope (first level id, second level id).
 */
@Table("D42FILTER")
public interface FilterAO extends Entity {

    @Indexed
    long getFirstLevelId();
    void setFirstLevelId(long firstLevelId);

    long getSecondLevelId();
    void setSecondLevelId(long secondLevelId);

    String getName();
    void setName(String name);

    @OneToMany(reverse = "getFilter")
    ConfigurationItemFilterAO[] getConfItemFilters();
}
