package com.evvelia.atlas.common.job.upgrade.v30;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

/**
 * The filter table as the model 31 upgrade knows it: the same table as common.model.ao.FilterAO.
 */
@Table("D42FILTER")
public interface FilterAO extends Entity {

    long getFirstLevelId();

    long getSecondLevelId();

    String getName();
}
