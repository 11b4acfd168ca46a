package com.evvelia.atlas.common.manager;

import com.evvelia.atlas.common.remote.Device42ClientException;
import com.evvelia.atlas.common.util.D42Exception;

/**
 * Tracks which CMDB version the stored schema is written for, and runs the manual upgrades that a
 * newer server version needs.
 */
public interface D42SupportManager {

    long getCurrentSupportedVersion();

    long getCurrentD42Version() throws Device42ClientException;

    void runUpdateManual(String key, D42DataManager dataManager) throws D42Exception;
}
