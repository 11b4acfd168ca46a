/*
 * Rewrites the stored SVC and SVCD configuration item types to read from the v2 service views.
 * doUpgrade gives both types new DOQL queries and points their reference and simple parameters at
 * the matching column positions of those queries. It then renames v1 parameter keys to v2 keys,
 * dropping some, saves both types and finally records the service-rewrite version as the supported
 * version.
 */
package com.evvelia.atlas.common.job.upgrade.manual;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.model.ao.D42SupportAO;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemDisplayName;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.core.schema.ParameterType;
import com.evvelia.atlas.common.model.core.schema.ReferenceParameterType;
import com.evvelia.atlas.common.model.core.schema.SimpleParameterType;
import com.evvelia.atlas.common.util.D42Exception;
import com.evvelia.atlas.common.util.D42Version;

import java.util.ArrayList;
import java.util.List;

public class ServiceRewriteManualUpgrade extends ManualUpgradeTask {

    public static final String KEY = "service_rewrite_manual_upgrade";
    private final ActiveObjects ao;
    private final D42DataManager dataManager;

    public ServiceRewriteManualUpgrade(ActiveObjects ao, D42DataManager dataManager) {
        this.ao = ao;
        this.dataManager = dataManager;
    }

    /**
     * Keeps a single support record: the first D42SupportAO found is updated, and one is created
     * only when none exists; any failure is thrown again as D42Exception.
     */
    private void updateSupportedVersion() throws D42Exception {
        try {
            D42SupportAO d42SupportAO;
            D42SupportAO[] d42SupportAOs = ao.find(D42SupportAO.class);
            if (d42SupportAOs.length == 0) {
                d42SupportAO = ao.create(D42SupportAO.class);
            } else {
                d42SupportAO = d42SupportAOs[0];
            }
            d42SupportAO.setCurrentSupportedVersion(D42Version.SERVICE_REWRITE_VERSION.getLong());
            d42SupportAO.save();
            d42SupportAO.save();
        } catch (Exception e) {
            throw new D42Exception("Failed to update the current supported version", e);
        }
    }

    @Override
    public void doUpgrade() throws D42Exception {
        // Both types are looked up by key, changed in memory and persisted only at the
        // saveConfigurationItemType calls below.
        ConfigurationItemType svc = dataManager.getConfigurationItemTypeByKey("SVC");
        ConfigurationItemType svcd = dataManager.getConfigurationItemTypeByKey("SVCD");
        ConfigurationItemType.DOQLQuery svcQuery = new ConfigurationItemType.DOQLQuery("SELECT view_service_v2.service_pk, view_service_v2.pretty_name, view_service_v2.last_changed, " +
                "view_service_v2.servicecategory_name, view_service_v2.description, view_service_v2.notes, view_vendor_v1.vendor_pk, view_vendor_v1.name " +
                "FROM view_service_v2 LEFT JOIN view_vendor_v1 ON view_vendor_v1.vendor_pk = view_service_v2.vendor_fk ORDER BY view_service_v2.service_pk");
        ConfigurationItemType.DOQLQuery svcdQuery = new ConfigurationItemType.DOQLQuery("SELECT view_serviceinstance_v2.serviceinstance_pk, view_service_v2.service_pk, view_service_v2.pretty_name, " +
                "view_serviceinstance_v2.last_changed, view_device_v1.device_pk, view_device_v1.name, view_serviceinstance_v2.startmode, view_serviceinstance_v2.state, " +
                "view_vendor_v1.vendor_pk, view_vendor_v1.name FROM view_serviceinstance_v2 LEFT JOIN view_service_v2 ON " +
                "view_service_v2.service_pk = view_serviceinstance_v2.service_fk LEFT JOIN view_vendor_v1 ON view_vendor_v1.vendor_pk = view_service_v2.vendor_fk " +
                "LEFT JOIN view_device_v1 ON view_device_v1.device_pk = view_serviceinstance_v2.device_fk ORDER BY view_serviceinstance_v2.serviceinstance_pk");
        svc.setQuery(svcQuery);
        svcd.setQuery(svcdQuery);
        // Each index set below matches the zero-based position of its column in svcQuery or
        // svcdQuery; for svcdQuery these are 0 serviceinstance_pk, 1 service_pk, 2 pretty_name, 3
        // last_changed, 4 device_pk, 5 device name, 6 startmode, 7 state, 8 vendor_pk and 9 vendor
        // name.
        ParameterType vendorPkParameterType = svcd.getParameterTypeByKey("view_vendor_v1_vendor_pk");
        // The instanceof checks skip a parameter that is missing (null) or of another kind,
        // leaving it unchanged.
        if (vendorPkParameterType instanceof ReferenceParameterType) {
            ((ReferenceParameterType) vendorPkParameterType).setIdIndex(8);
        }
        ParameterType devicePkParameterType = svcd.getParameterTypeByKey("view_device_v1_device_pk");
        if (devicePkParameterType instanceof ReferenceParameterType) {
            ((ReferenceParameterType) devicePkParameterType).setIdIndex(4);
        }
        // Still looked up by its v1 key, because the keys are renamed later in
        // updatePropertiesName.
        ParameterType startmodeParameterType = svcd.getParameterTypeByKey("view_serviceinstance_v1_startmode");
        if (startmodeParameterType instanceof SimpleParameterType) {
            ((SimpleParameterType) startmodeParameterType).setCollectionIndex(6);
        }
        ParameterType stateParameterType = svcd.getParameterTypeByKey("view_serviceinstance_v1_state");
        if (stateParameterType instanceof SimpleParameterType) {
            ((SimpleParameterType) stateParameterType).setCollectionIndex(7);
        }
        // In svcQuery the vendor_pk column comes after service_pk (0) through notes (5), so it
        // sits at position 6.
        ParameterType svcVendorPkParameterType = svc.getParameterTypeByKey("view_vendor_v1_vendor_pk");
        if (svcVendorPkParameterType instanceof ReferenceParameterType) {
            ((ReferenceParameterType) svcVendorPkParameterType).setIdIndex(6);
        }
        updatePropertiesName(svc, svcd);
        dataManager.saveConfigurationItemType(svc);
        dataManager.saveConfigurationItemType(svcd);
        // Runs last, so the supported version is recorded only after both types were saved without
        // throwing.
        updateSupportedVersion();
    }

    /**
     * Display names refer to the new v2 keys through %key% placeholders; a null target key marks a
     * parameter that is dropped rather than renamed.
     */
    private void updatePropertiesName(ConfigurationItemType svc, ConfigurationItemType svcd) throws D42Exception {
        svc.setDisplayName(new ConfigurationItemDisplayName("%view_service_v2_name%"));
        svcd.setDisplayName(new ConfigurationItemDisplayName("%view_device_v1_device_pk% %view_service_v2_service_pk%"));
        changeParameterTypeKey(svc, "view_service_v1_name", "view_service_v2_name");
        changeParameterTypeKey(svc, "view_service_v1_last_changed", "view_service_v2_last_changed");
        changeParameterTypeKey(svc, "view_service_v1_category", "view_service_v2_category");
        changeParameterTypeKey(svc, "view_service_v1_notes", "view_service_v2_notes");
        changeParameterTypeKey(svc, "view_service_v1_description", "view_service_v2_description");
        changeParameterTypeKey(svc, "view_service_v1_tags", null);
        changeParameterTypeKey(svc, "view_service_v1_service_type", null);
        changeParameterTypeKey(svcd, "view_service_v1_service_pk", "view_service_v2_service_pk");
        changeParameterTypeKey(svcd, "view_serviceinstance_v1_last_changed", "view_serviceinstance_v2_last_changed");
        changeParameterTypeKey(svcd, "view_serviceinstance_v1_startmode", "view_serviceinstance_v2_startmode");
        changeParameterTypeKey(svcd, "view_serviceinstance_v1_state", "view_serviceinstance_v2_state");
        changeParameterTypeKey(svcd, "view_appcomp_v1_appcomp_pk", null);
    }

    /**
     * Renames a parameter type or, with a null newKey, removes it, both in memory and through
     * dataManager.removeParameterType for oldKey. If a parameter already carries newKey (ignoring
     * case), nothing is done, so running the upgrade twice leaves the keys as they are.
     */
    private void changeParameterTypeKey(ConfigurationItemType itemType, String oldKey, String newKey) throws D42Exception {
        if (itemType.getParameterTypeByKey(newKey) != null &&
                itemType.getParameterTypeByKey(newKey).getKey().equalsIgnoreCase(newKey)) {
            return;
        }
        if (newKey != null && itemType.getParameterTypeByKey(oldKey) != null) {
            // Renaming in place keeps the parameter's other settings, such as the indexes set in
            // doUpgrade, and the renamed entry no longer matches oldKey in the removal below.
            itemType.getParameterTypeByKey(oldKey).setKey(newKey);
        }
        List<ParameterType> parameterTypes = itemType.getParameterTypes();
        // With a null newKey the entry still carries oldKey and is removed here.
        removeParameterTypeByKey(parameterTypes, oldKey);
        // A new ArrayList copy of the edited list is set back on the type.
        itemType.setParameterTypes(new ArrayList<>(parameterTypes));
        dataManager.removeParameterType(itemType.getKey(), oldKey);
    }

    /**
     * Removes at most one entry, the first whose key equals key exactly (case-sensitive); no match
     * leaves the list unchanged.
     */
    private void removeParameterTypeByKey(List<ParameterType> svcParameterTypes, String key) {
        ParameterType typeToRemove = null;
        for (ParameterType svcParameterType : svcParameterTypes) {
            if (key.equals(svcParameterType.getKey())) {
                typeToRemove = svcParameterType;
                break;
            }
        }
        if (typeToRemove != null) {
            svcParameterTypes.remove(typeToRemove);
        }
    }
}
