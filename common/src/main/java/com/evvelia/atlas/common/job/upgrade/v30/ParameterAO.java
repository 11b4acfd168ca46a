package com.evvelia.atlas.common.job.upgrade.v30;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

/**
 * The parameter table as the model 26 and 31 upgrades know it: the same table as
 * common.model.ao.ParameterAO, typed by enum name in TYPE.
 */
@Table("D42PAR")
public interface ParameterAO extends Entity, MigrationTypeAO {

    ConfigurationItemAO getConfItem();

    String getTypeKey();

    String getValue();

    String getLowercaseValue();

    ConfigurationItemAO getParameterConfItem();
}
