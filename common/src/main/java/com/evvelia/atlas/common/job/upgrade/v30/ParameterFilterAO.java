package com.evvelia.atlas.common.job.upgrade.v30;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * The parameter filter table as the model 31 upgrade knows it: the same table as
 * common.model.ao.ParameterFilterAO, typed by enum name in TYPE.
 */
@Table("D42PARF")
public interface ParameterFilterAO extends Entity, MigrationTypeAO {

    String getTypeKey();

    boolean isSwitchedOn();

    @StringLength(StringLength.MAX_LENGTH)
    String getValue();

    ConfigurationItemFilterAO getConfItemFilter();
}
