package com.evvelia.atlas.common.job.upgrade.v30;

/**
 * Rows typed by the name of a constant of the fixed enums of plug-in 2.9 (column TYPE), which the
 * model 31 upgrade turns into the key of that constant (column TYPE_KEY).
 */
public interface MigrationTypeAO {

    String getType();

    void setTypeKey(String typeKey);
}
