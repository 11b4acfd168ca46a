/*
 * Legacy rack row in D42RACK. The upgrade copies building, name and room into parameters and uses
 * getRackId as the storage id, skipping racks without one.
 */
package com.evvelia.atlas.common.job.upgrade.v26;

import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Preload
@Table("D42RACK")
public interface RackAO extends ConfigItemAO {

    public static final String COLUMN_BUILDING = "BUILDING";
    public static final String COLUMN_ROOM = "ROOM";

    @Override
    @Indexed
    String getConnectionName();

    String getBuilding();

    @Indexed
    String getName();
    Long getRackId();

    String getRoom();

    void setBuilding(String building);
    void setName(String name);
    void setRackId(Long rackId);

    void setRoom(String room);
}
