/*
 * Legacy tag row with a required name; each linked tag becomes one TAG parameter on its device's
 * migrated item.
 */
package com.evvelia.atlas.common.job.upgrade.v26;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;

public interface TagAO extends Entity {

    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_TAG_NAME = "TAG_NAME";

    @NotNull
    String getTagName();
    void setTagName(String tagName);
}
