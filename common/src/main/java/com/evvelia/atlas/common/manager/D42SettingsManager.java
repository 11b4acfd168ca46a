package com.evvelia.atlas.common.manager;

import com.evvelia.atlas.common.model.D42ConnectionInfo;

/**
 * Keeps the connection to the CMDB server and the sync schedule.
 */
public interface D42SettingsManager {

    /**
     * Null until a connection has been stored.
     */
    D42ConnectionInfo getConnectionInfo();

    void setConnectionInfo(D42ConnectionInfo connectionInfo);

    void deleteConnectionInfo();

    String getCron();

    /**
     * A null or blank cron means no scheduled sync.
     */
    void setCron(String cron);
}
