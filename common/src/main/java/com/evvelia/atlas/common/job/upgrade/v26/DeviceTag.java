/*
 * Join entity for the device-to-tag many-to-many relation; both references are required, and
 * DEVICE names its device column.
 */
package com.evvelia.atlas.common.job.upgrade.v26;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;

public interface DeviceTag extends Entity {

    public static final String DEVICE = "DEVICE_ID";

    @NotNull
    DeviceAO getDevice();
    void setDevice(DeviceAO device);

    @NotNull
    TagAO getTag();
    void setTag(TagAO tag);
}
