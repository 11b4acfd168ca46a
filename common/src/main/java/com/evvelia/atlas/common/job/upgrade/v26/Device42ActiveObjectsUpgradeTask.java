/*
 * Active Objects upgrade to model version 26 that moves rows from the legacy per-kind tables
 * (devices, racks, PDUs, parts) into a generic configuration-item table with typed parameter rows.
 * upgrade first migrates the schema so that both legacy and new tables exist, then runs one copy
 * pass per kind. Each pass creates one ConfigurationItemAO for each legacy row that has an id,
 * using that id as the storage id. It attaches one ParameterAO per non-blank field through
 * addSimpleParameter. Legacy rows are read but not deleted here.
 */
package com.evvelia.atlas.common.job.upgrade.v26;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.extras.common.log.Logger;
import com.evvelia.atlas.common.job.upgrade.v30.ConfigurationItemAO;
import com.evvelia.atlas.common.job.upgrade.v30.ParameterAO;
import com.evvelia.atlas.common.job.upgrade.v30._ConfigurationItemType;
import com.evvelia.atlas.common.job.upgrade.v30._ParameterType;
import com.evvelia.atlas.common.model.core.ConfigurationItemState;

import net.java.ao.DBParam;

import org.apache.commons.lang.StringUtils;

public class Device42ActiveObjectsUpgradeTask implements ActiveObjectsUpgradeTask {

    public static Logger.Log log = Logger.getInstance(Device42ActiveObjectsUpgradeTask.class);

    @Override
    public ModelVersion getModelVersion() {
        // Active Objects runs this task only for data stored at a lower model version than the one
        // returned here.
        return ModelVersion.valueOf("26");
    }

    /**
     * Returns null and writes nothing when the value is null, empty or whitespace, so absent
     * legacy fields leave no parameter row. Otherwise it stores the raw value and its lower-case
     * copy, linked to ci through CONF_ITEM_ID. For example, "Rack-7" gives VALUE "Rack-7" and
     * LOWERCASE_VALUE "rack-7".
     */
    private ParameterAO addSimpleParameter(ActiveObjects ao, ConfigurationItemAO ci, _ParameterType parameterType, String value) {
        ParameterAO parameterAO = null;
        if (StringUtils.isNotBlank(value)) {
            parameterAO = ao.create(ParameterAO.class,
                    new DBParam("CONF_ITEM_ID", ci),
                    new DBParam("TYPE", parameterType.name()),
                    new DBParam("VALUE", value),
                    new DBParam("LOWERCASE_VALUE", value.toLowerCase())
                    );
        }
        return parameterAO;
    }

    private ConfigurationItemAO createCI(ActiveObjects ao, _ConfigurationItemType ciType, String status, long storageId) {
        // Only the exact status "A" maps to ACTIVE; null, "D" or any other string gives DISABLED.
        ConfigurationItemState state = ("A").equals(status) ? ConfigurationItemState.ACTIVE :
                ConfigurationItemState.DISABLED;
        return ao.create(ConfigurationItemAO.class,
                new DBParam("TYPE", ciType.name()),
                new DBParam("STORAGE_ID", storageId),
                new DBParam("ACTIVITY_STATE", state)
                );
    }

    private void upgradeDevices(ActiveObjects ao) {
        log.info("Moving devices");
        DeviceAO[] oldDevices = ao.find(DeviceAO.class);
        if (oldDevices != null) {
            for (DeviceAO oldDevice: oldDevices) {
                // Rows without a device id are skipped, since the id becomes the new item's
                // storage id.
                if (oldDevice.getDeviceId() != null) {
                    ConfigurationItemAO ci = createCI(ao, _ConfigurationItemType.DEVICE, oldDevice.getStatus(),
                            oldDevice.getDeviceId());
                    addSimpleParameter(ao, ci, _ParameterType.ASSET_NO, oldDevice.getAssetNo());
                    addSimpleParameter(ao, ci, _ParameterType.BUILDING, oldDevice.getBuilding());
                    addSimpleParameter(ao, ci, _ParameterType.CUSTOMER, oldDevice.getCustomer());
                    addSimpleParameter(ao, ci, _ParameterType.HARDWARE_MODEL, oldDevice.getHardwareModel());
                    // IN_SERVICE is always written, because "true" or "false" is never blank.
                    addSimpleParameter(ao, ci, _ParameterType.IN_SERVICE, Boolean.toString(oldDevice.isInService()));
                    addSimpleParameter(ao, ci, _ParameterType.MANUFACTURER, oldDevice.getManufacturer());
                    addSimpleParameter(ao, ci, _ParameterType.NAME, oldDevice.getName());
                    addSimpleParameter(ao, ci, _ParameterType.RACK, oldDevice.getRack());
                    addSimpleParameter(ao, ci, _ParameterType.ROOM, oldDevice.getRoom());
                    addSimpleParameter(ao, ci, _ParameterType.SERIAL_NO, oldDevice.getSerialNo());
                    addSimpleParameter(ao, ci, _ParameterType.SERVICE_LEVEL, oldDevice.getServiceLevel());
                    addSimpleParameter(ao, ci, _ParameterType.TYPE, oldDevice.getType());
                    addSimpleParameter(ao, ci, _ParameterType.UUID, oldDevice.getUuid());
                    addSimpleParameter(ao, ci, _ParameterType.VIRTUAL_HOST_NAME, oldDevice.getVirtualHostName());
                    TagAO[] tags = oldDevice.getTags();
                    if (tags != null ) {
                        // Each tag becomes its own TAG parameter, so a device with three tags gets
                        // three rows; repeated tag names are not merged.
                        for (TagAO tag: tags) {
                            addSimpleParameter(ao, ci, _ParameterType.TAG, tag.getTagName());
                        }
                    }
                }
            }
        }
        log.info("Devices moved");
    }

    private void upgradeRacks(ActiveObjects ao) {
        log.info("Moving racks");
        RackAO[] oldRacks = ao.find(RackAO.class);
        if (oldRacks != null) {
            for (RackAO oldRack: oldRacks) {
                if (oldRack.getRackId() != null) {
                    ConfigurationItemAO ci = createCI(ao, _ConfigurationItemType.RACK, oldRack.getStatus(),
                            oldRack.getRackId());
                    addSimpleParameter(ao, ci, _ParameterType.BUILDING, oldRack.getBuilding());
                    addSimpleParameter(ao, ci, _ParameterType.NAME, oldRack.getName());
                    addSimpleParameter(ao, ci, _ParameterType.ROOM, oldRack.getRoom());
                }
            }
        }
        log.info("Racks moved");
    }

    private void upgradePdus(ActiveObjects ao) {
        log.info("Move PDUs");
        PduAO[] oldPdus = ao.find(PduAO.class);
        if (oldPdus != null) {
            for (PduAO oldPdu: oldPdus) {
                if (oldPdu.getPduId() != null) {
                    ConfigurationItemAO ci = createCI(ao, _ConfigurationItemType.PDU, oldPdu.getStatus(),
                            oldPdu.getPduId());
                    addSimpleParameter(ao, ci, _ParameterType.NAME, oldPdu.getName());
                    addSimpleParameter(ao, ci, _ParameterType.NOTES, oldPdu.getNotes());
                }
            }
        }
        log.info("PDUs moved");
    }

    private void upgradeParts(ActiveObjects ao) {
        log.info("Move parts");
        PartAO[] oldParts = ao.find(PartAO.class);
        if (oldParts != null) {
            for (PartAO oldPart: oldParts) {
                if (oldPart.getPartId() != null) {
                    ConfigurationItemAO ci = createCI(ao, _ConfigurationItemType.PART, oldPart.getStatus(),
                            oldPart.getPartId());
                    if (oldPart.getPartCount() != null) {
                        // The count is written whenever it is present, including zero, which
                        // becomes the non-blank string "0".
                        addSimpleParameter(ao, ci, _ParameterType.COUNT, oldPart.getPartCount().toString());
                    }
                    addSimpleParameter(ao, ci, _ParameterType.ASSIGNMENT, oldPart.getAssignment());
                    addSimpleParameter(ao, ci, _ParameterType.DESCRIPTION, oldPart.getDescription());
                    addSimpleParameter(ao, ci, _ParameterType.SERIAL_NO, oldPart.getSerialNo());

                    // Each part gets its own part-model item, disabled by the "D" status and given
                    // storage id 0, so parts that share a model still produce separate model
                    // items.
                    ConfigurationItemAO partModelCI = createCI(ao, _ConfigurationItemType.PART_MODEL, "D", 0);
                    addSimpleParameter(ao, partModelCI, _ParameterType.NAME, oldPart.getModelName());
                    addSimpleParameter(ao, partModelCI, _ParameterType.TYPE, oldPart.getModelType());
                    // Links the part to its model item through PARAMETER_CONF_ITEM_ID instead of a
                    // VALUE. This row is created even when the model name and type were both blank
                    // and the model item has no parameters.
                    ao.create(ParameterAO.class,
                            new DBParam("CONF_ITEM_ID", ci),
                            new DBParam("TYPE", _ParameterType.PART_MODEL.name()),
                            new DBParam("PARAMETER_CONF_ITEM_ID", partModelCI));
                }
            }
        }
        log.info("Parts moved");
    }

    @Override
    public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
        log.info("Device42 schema is starting to upgrade to 26 version");
        // Create new
        ao.migrate(DeviceAO.class, RackAO.class, PduAO.class, PartAO.class, DeviceTag.class, TagAO.class,
                ConfigurationItemAO.class, ParameterAO.class);

        // These passes rely on the migrate call above, which creates the new tables and keeps the
        // legacy ones, including the tag join used by getTags. Their order affects only the order
        // in which new rows are created.
        upgradeDevices(ao);
        upgradeRacks(ao);
        upgradePdus(ao);
        upgradeParts(ao);

        log.info("Device42 schema was upgraded to 26 version successfully");
    }
}
