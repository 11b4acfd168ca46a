package com.evvelia.atlas.common.model.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

/**
 * The CMDB version whose views the stored schema is written for.
 */
@Table("D42SUPPORT")
public interface D42SupportAO extends Entity {

    long getCurrentSupportedVersion();
    void setCurrentSupportedVersion(long currentSupportedVersion);
}
