/*
 * Active Objects entity for one parameter type, stored in table D42PTYPE. Each row belongs to one
 * ConfigurationItemTypeAO through getConfItemType. It lists as one of that type's
 * getParameterTypes.
 */
package com.evvelia.atlas.common.model.ao;

import com.evvelia.atlas.common.model.core.schema.ParameterType;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * One parameter type of an item type. The fields of the concrete type are kept as JSON in the
 * additional type data.
 */
@Table("D42PTYPE")
public interface ParameterTypeAO extends Entity {

    String getKey();
    void setKey(String key);

    String getName();
    void setName(String name);

    String getDescription();
    void setDescription(String description);

    ParameterType.ParameterValueType getParameterValueType();
    void setParameterValueType(ParameterType.ParameterValueType parameterValueType);

    int getViewWeight();
    void setViewWeight(int viewWeight);

    /**
     * MAX_LENGTH lets the JSON of the concrete type's fields grow beyond the default string column
     * size.
     */
    @StringLength(StringLength.MAX_LENGTH)
    String getAdditionalTypeData();
    void setAdditionalTypeData(String additionalTypeData);

    boolean getSearchEnabled();
    void setSearchEnabled(boolean searchEnabled);

    boolean getDefaultFilterEnabled();
    void setDefaultFilterEnabled(boolean defaultFilterEnabled);

    boolean getEnabled();
    void setEnabled(boolean enabled);

    /**
     * This owning link is what the item type's getParameterTypes reverses.
     */
    ConfigurationItemTypeAO getConfItemType();
    void setConfItemType(ConfigurationItemTypeAO confItemType);
}
