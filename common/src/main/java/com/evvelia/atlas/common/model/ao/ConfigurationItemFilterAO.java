package com.evvelia.atlas.common.model.ao;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Table;

/**
 * The part of a filter for one item type: whether the type may be picked, and its parameter
 * filters.
 */
@Table("D42CIF")
public interface ConfigurationItemFilterAO extends Entity {

    String getTypeKey();
    void setTypeKey(String typeKey);

    boolean isSwitchedOn();
    void setSwitchedOn(boolean switchedOn);

    FilterAO getFilter();
    void setFilter(FilterAO filter);

    @OneToMany(reverse = "getConfItemFilter")
    ParameterFilterAO[] getParameterFilters();
}
