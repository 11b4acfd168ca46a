package com.evvelia.atlas.common.model.ao;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * The filter of one parameter type: shown or not, and its filter expression.
 */
@Table("D42PARF")
public interface ParameterFilterAO extends Entity {

    String getTypeKey();
    void setTypeKey(String typeKey);

    boolean isSwitchedOn();
    void setSwitchedOn(boolean switchedOn);

    @StringLength(StringLength.MAX_LENGTH)
    String getValue();
    void setValue(String value);

    ConfigurationItemFilterAO getConfItemFilter();
    void setConfItemFilter(ConfigurationItemFilterAO confItemFilter);
}
