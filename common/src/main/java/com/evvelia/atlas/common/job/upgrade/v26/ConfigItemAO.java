/*
 * Shared base for the legacy entities, adding a connection name and a status string; the migration
 * treats status "A" as active and any other value as disabled.
 */
package com.evvelia.atlas.common.job.upgrade.v26;

import net.java.ao.Entity;

public interface ConfigItemAO extends Entity {
    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_CONNECTION_NAME = "CONNECTION_NAME";
    public static final String COLUMN_STATUS = "STATUS";

    String getConnectionName();
    void setConnectionName(String connectionName);

    String getStatus();
    void setStatus(String value);
}
