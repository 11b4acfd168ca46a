package com.evvelia.atlas.common.job.upgrade.v30;

import com.evvelia.atlas.common.model.core.ConfigurationItemState;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

/**
 * The item table as the model 26 and 31 upgrades know it: the same table as
 * common.model.ao.ConfigurationItemAO, typed by enum name in TYPE.
 */
@Table("D42CI")
public interface ConfigurationItemAO extends Entity, MigrationTypeAO {

    String getTypeKey();

    long getStorageId();

    ConfigurationItemState getActivityState();
}
