// Stand-in for the data an older release of the plug-in left in the host: its 2.4 and 2.5 settings and its model 25 tables.
package com.evvelia.atlas.standin.host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.evvelia.atlas.common.job.upgrade.v26.DeviceAO;
import com.evvelia.atlas.common.job.upgrade.v26.DeviceTag;
import com.evvelia.atlas.common.job.upgrade.v26.PartAO;
import com.evvelia.atlas.common.job.upgrade.v26.PduAO;
import com.evvelia.atlas.common.job.upgrade.v26.RackAO;
import com.evvelia.atlas.common.job.upgrade.v26.TagAO;
import com.evvelia.atlas.common.util.CryptUtils;

import net.java.ao.DBParam;

/**
 * A host started with it enables the plug-in on top of an installation of release 2.5: the
 * connection and schedule under the 2.4 keys, one filter under the 2.5 key of a scope and one that
 * sets only the devices' AND tags under the key of the next scope, two devices (one of them with two tags), a rack, a PDU and a part in the old tables, and the markers of that
 * release.
 */
final class LegacyData {
    private LegacyData() {
    }

    static void seed(ActiveObjects ao, PluginSettingsFactory pluginSettingsFactory, String pluginKey, String cmdbUrl,
                     long firstLevelId, long secondLevelId) throws Exception {
        PluginSettings connection = pluginSettingsFactory.createSettingsForKey("DEVICE42_SETTINGS");
        connection.put("BASE_URL", cmdbUrl);
        connection.put("USERNAME", "admin");
        connection.put("PASSWORD", CryptUtils.defaultEncrypt("secret"));
        pluginSettingsFactory.createSettingsForKey("DEVICE42_CRON_SETTINGS_KEY").put("CRON.default", "0 0 4 * * ?");

        PluginSettings filter = pluginSettingsFactory.createSettingsForKey(
                "DEVICE42_SETTINGS_PROJECT_" + firstLevelId + "_CUSTOMFIELD_" + secondLevelId);
        filter.put("deviceType", "physical");
        filter.put("deviceServiceLevel", "Production");
        filter.put("deviceTagsAnd", "linux");
        filter.put("deviceTags", "web,database");
        filter.put("rackBuilding", "HQ");
        filter.put("pdusEnabled", "false");
        pluginSettingsFactory.createSettingsForKey("DEVICE42_SETTINGS_PROJECT_" + (firstLevelId + 1) + "_CUSTOMFIELD_" + secondLevelId)
                .put("deviceTagsAnd", "database");

        PluginSettings global = pluginSettingsFactory.createGlobalSettings();
        global.put(StandInHost.MODEL_VERSION_KEY, "25");
        global.put(pluginKey + ":build", "25");

        ao.migrate(DeviceAO.class, RackAO.class, PduAO.class, PartAO.class, DeviceTag.class, TagAO.class);
        DeviceAO web = device(ao, 1L, "web-01", "A", "physical", "Production");
        device(ao, 2L, "old-02", "D", "virtual", "QA");
        for (String tagName : new String[] {"linux", "web"}) {
            TagAO tag = ao.create(TagAO.class, new DBParam("TAG_NAME", tagName));
            ao.create(DeviceTag.class, new DBParam("DEVICE_ID", web), new DBParam("TAG_ID", tag));
        }
        RackAO rack = ao.create(RackAO.class);
        rack.setRackId(1L);
        rack.setName("Rack A");
        rack.setBuilding("HQ");
        rack.setRoom("Server room 1");
        rack.setStatus("A");
        rack.save();
        PduAO pdu = ao.create(PduAO.class);
        pdu.setPduId(1L);
        pdu.setName("pdu-a1");
        pdu.setNotes("Front");
        pdu.setStatus("A");
        pdu.save();
        PartAO part = ao.create(PartAO.class);
        part.setPartId(1L);
        part.setSerialNo("P-1001");
        part.setModelName("DDR4 32GB");
        part.setModelType("Memory");
        part.setPartCount(2);
        part.setStatus("A");
        part.save();
    }

    private static DeviceAO device(ActiveObjects ao, long id, String name, String status, String type, String serviceLevel) {
        DeviceAO device = ao.create(DeviceAO.class);
        device.setDeviceId(id);
        device.setName(name);
        device.setStatus(status);
        device.setType(type);
        device.setServiceLevel(serviceLevel);
        device.setCustomer("Acme");
        device.setSerialNo("SN-" + id);
        device.setInService(true);
        device.save();
        return device;
    }
}
