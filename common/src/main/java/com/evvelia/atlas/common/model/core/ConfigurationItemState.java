package com.evvelia.atlas.common.model.core;

/**
 * Stored items are never deleted by a sync: items gone from the CMDB become DISABLED.
 */
public enum ConfigurationItemState {
    ACTIVE,
    DISABLED
}
