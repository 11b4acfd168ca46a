package com.evvelia.atlas.common.model.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

/**
 * One parameter value of an item. A reference keeps the referenced item's storage id, and the
 * link to its row once that row exists.
 */
@Table("D42PAR")
public interface ParameterAO extends Entity {

    ConfigurationItemAO getConfItem();
    void setConfItem(ConfigurationItemAO confItem);

    @Indexed
    String getTypeKey();
    void setTypeKey(String typeKey);

    String getValue();
    void setValue(String value);

    /**
     * Lowercase copy of the value, for case-insensitive matching.
     */
    String getLowercaseValue();
    void setLowercaseValue(String lowercaseValue);

    ConfigurationItemAO getParameterConfItem();
    void setParameterConfItem(ConfigurationItemAO parameterConfItem);

    @Indexed
    long getParameterConfItemStorageId();
    void setParameterConfItemStorageId(long parameterConfItemStorageId);
}
