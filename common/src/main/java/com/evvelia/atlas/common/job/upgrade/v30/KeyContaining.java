package com.evvelia.atlas.common.job.upgrade.v30;

/**
 * A constant of the fixed enums of plug-in 2.9 and its short key.
 */
public interface KeyContaining {

    String getKey();
}
