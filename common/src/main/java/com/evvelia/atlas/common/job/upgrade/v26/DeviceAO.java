/*
 * Legacy device row mapped onto the D42DEVICE table and read by the version-26 upgrade. @Preload
 * makes Active Objects fetch all columns with each row, and the @Indexed getters get database
 * indexes. getTags resolves the many-to-many link through DeviceTag rows. A non-null getDeviceId
 * becomes the storage id of the migrated item, and a null id leaves the row unmigrated.
 */
package com.evvelia.atlas.common.job.upgrade.v26;

import net.java.ao.ManyToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Preload
@Table("D42DEVICE")
public interface DeviceAO extends ConfigItemAO {

    /**
     * Database column names matching the getters below.
     */
    public static final String COLUMN_CUSTOMER = "CUSTOMER";
    public static final String COLUMN_TYPE = "TYPE";
    public static final String COLUMN_SERVICE_LEVEL = "SERVICE_LEVEL";
    public static final String COLUMN_BUILDING = "BUILDING";
    public static final String COLUMN_ROOM = "ROOM";
    public static final String COLUMN_IN_SERVICE = "IN_SERVICE";
    public static final String COLUMN_RACK = "RACK";

    String getAssetNo();
    Long getDeviceId();
    String getHardwareModel();

    @Indexed
    String getName();
    String getSerialNo();

    @Indexed
    String getCustomer();

    @Indexed
    String getType();

    @Indexed
    String getServiceLevel();
    String getUuid();
    String getRack();
    String getManufacturer();
    String getVirtualHostName();
    String getBuilding();
    String getRoom();
    boolean isInService();

    @Indexed
    @Override
    String getConnectionName();

    /**
     * Reads tags through DeviceTag join rows, whose device and tag references are both required.
     */
    @ManyToMany(DeviceTag.class)
    TagAO[] getTags();

    void setAssetNo(String assetNo);
    void setDeviceId(Long deviceId);
    void setHardwareModel(String hardwareModel);
    void setName(String name);
    void setSerialNo(String serialNo);

    void setCustomer(String customer);
    void setType(String type);
    void setServiceLevel(String serviceLevel);

    void setUuid(String uuid);
    void setRack(String rack);
    void setManufacturer(String manufacturer);
    void setVirtualHostName(String virtualHostName);
    void setBuilding(String building);
    void setRoom(String room);
    void setInService(boolean inService);
}
