package com.evvelia.atlas.common.job.upgrade.v30;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

/**
 * The item type filter table as the model 31 upgrade knows it: the same table as
 * common.model.ao.ConfigurationItemFilterAO, typed by enum name in TYPE.
 */
@Table("D42CIF")
public interface ConfigurationItemFilterAO extends Entity, MigrationTypeAO {

    String getTypeKey();

    boolean isSwitchedOn();

    FilterAO getFilter();
}
