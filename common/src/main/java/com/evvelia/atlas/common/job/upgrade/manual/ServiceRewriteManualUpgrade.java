/*
 * Manual upgrade that moves the SVC and SVCD configuration item types onto new service views.
 * doUpgrade fetches both types, swaps in new DOQL queries, points several parameters at their
 * column in the new query layout, then renames or drops parameter keys, saves both types and
 * records the new supported version. The index updates look parameters up under their old v1 keys,
 * so they must run before updatePropertiesName renames them.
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
	 * Keeps a single support row: the first row found is reused, and one is created only when the
	 * table is empty. Any failure, including from the find or create, is rethrown as a
	 * D42Exception carrying the cause.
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
		ConfigurationItemType svc = dataManager.getConfigurationItemTypeByKey("SVC");
		ConfigurationItemType svcd = dataManager.getConfigurationItemTypeByKey("SVCD");

		// Counted from zero, this SVC query yields service_pk 0, pretty_name 1, last_changed 2,
		// category 3, description 4, notes 5, vendor_pk 6 and vendor name 7, so the vendor
		// reference below uses index 6.
		ConfigurationItemType.DOQLQuery svcQuery = new ConfigurationItemType.DOQLQuery(
				"SELECT view_service_v2.service_pk, view_service_v2.pretty_name, view_service_v2.last_changed, " +
				"view_service_v2.servicecategory_name, view_service_v2.description, view_service_v2.notes, view_vendor_v1.vendor_pk, " +
				"view_vendor_v1.name FROM view_service_v2 LEFT JOIN view_vendor_v1 ON " +
				"view_vendor_v1.vendor_pk = view_service_v2.vendor_fk ORDER BY view_service_v2.service_pk");
		// Counted from zero, SVCD columns are serviceinstance_pk 0, service_pk 1, pretty_name 2,
		// last_changed 3, device_pk 4, device name 5, startmode 6, state 7, vendor_pk 8 and vendor
		// name 9.
		ConfigurationItemType.DOQLQuery svcdQuery = new ConfigurationItemType.DOQLQuery(
				"SELECT view_serviceinstance_v2.serviceinstance_pk, view_service_v2.service_pk, " +
				"view_service_v2.pretty_name, view_serviceinstance_v2.last_changed, view_device_v1.device_pk, " +
				"view_device_v1.name, view_serviceinstance_v2.startmode, " +
				"view_serviceinstance_v2.state, view_vendor_v1.vendor_pk, view_vendor_v1.name "
				+ "FROM view_serviceinstance_v2 LEFT JOIN view_service_v2 ON view_service_v2.service_pk = view_serviceinstance_v2.service_fk "
				+ "LEFT JOIN view_vendor_v1 ON view_vendor_v1.vendor_pk = view_service_v2.vendor_fk "
				+ "LEFT JOIN view_device_v1 ON view_device_v1.device_pk = view_serviceinstance_v2.device_fk "
				+ "ORDER BY view_serviceinstance_v2.serviceinstance_pk");

		svc.setQuery(svcQuery);
		svcd.setQuery(svcdQuery);

		//Update for mapping v1_to_v2
		ParameterType vendorPkParameterType = svcd.getParameterTypeByKey("view_vendor_v1_vendor_pk");
		// Each index update is skipped when the key is missing or the parameter is not of the
		// expected kind; here vendor_pk is column 8 of the SVCD query.
		if (vendorPkParameterType instanceof ReferenceParameterType) {
			((ReferenceParameterType) vendorPkParameterType).setIdIndex(8);
		}
		ParameterType devicePkParameterType = svcd.getParameterTypeByKey("view_device_v1_device_pk");
		if (devicePkParameterType instanceof ReferenceParameterType) {
			((ReferenceParameterType) devicePkParameterType).setIdIndex(4);
		}
		// Still looked up by the v1 key, because the rename to v2 comes later in
		// updatePropertiesName; startmode is column 6 and state is column 7.
		ParameterType startmodeParameterType = svcd.getParameterTypeByKey("view_serviceinstance_v1_startmode");
		if (startmodeParameterType instanceof SimpleParameterType) {
			((SimpleParameterType) startmodeParameterType).setCollectionIndex(6);
		}
		ParameterType stateParameterType = svcd.getParameterTypeByKey("view_serviceinstance_v1_state");
		if (stateParameterType instanceof SimpleParameterType) {
			((SimpleParameterType) stateParameterType).setCollectionIndex(7);
		}

		ParameterType svcVendorPkParameterType = svc.getParameterTypeByKey("view_vendor_v1_vendor_pk");
		if (svcVendorPkParameterType instanceof ReferenceParameterType) {
			((ReferenceParameterType) svcVendorPkParameterType).setIdIndex(6);
		}

		// Keys are renamed before the saves so that the saved types carry the v2 keys. The
		// supported version is written only after both saves return, so a failing save leaves it
		// unchanged.
		updatePropertiesName(svc, svcd);
		dataManager.saveConfigurationItemType(svc);
		dataManager.saveConfigurationItemType(svcd);
		updateSupportedVersion();
	}

	private void updatePropertiesName(ConfigurationItemType svc, ConfigurationItemType svcd) throws D42Exception {
		// Display names name parameter keys between percent signs, and they use the v2 keys that
		// this method renames to.
		svc.setDisplayName(new ConfigurationItemDisplayName("%view_service_v2_name%"));
		svcd.setDisplayName(new ConfigurationItemDisplayName("%view_device_v1_device_pk% %view_service_v2_service_pk%"));
		changeParameterTypeKey(svc, "view_service_v1_name", "view_service_v2_name");
		changeParameterTypeKey(svc, "view_service_v1_last_changed", "view_service_v2_last_changed");
		changeParameterTypeKey(svc, "view_service_v1_category", "view_service_v2_category");
		changeParameterTypeKey(svc, "view_service_v1_notes", "view_service_v2_notes");
		changeParameterTypeKey(svc, "view_service_v1_description", "view_service_v2_description");
		// A null new key drops the parameter instead of renaming it, for keys that have no v2
		// counterpart.
		changeParameterTypeKey(svc, "view_service_v1_tags", null);
		changeParameterTypeKey(svc, "view_service_v1_service_type", null);

		changeParameterTypeKey(svcd, "view_service_v1_service_pk", "view_service_v2_service_pk");
		changeParameterTypeKey(svcd, "view_serviceinstance_v1_last_changed", "view_serviceinstance_v2_last_changed");
		changeParameterTypeKey(svcd, "view_serviceinstance_v1_startmode", "view_serviceinstance_v2_startmode");
		changeParameterTypeKey(svcd, "view_serviceinstance_v1_state", "view_serviceinstance_v2_state");
		changeParameterTypeKey(svcd, "view_appcomp_v1_appcomp_pk", null);
	}

	/**
	 * Renames oldKey to newKey in place, or drops the parameter when newKey is null. A parameter
	 * that is already gone is left out. It then deletes the stored record under oldKey either way.
	 */
	private void changeParameterTypeKey(ConfigurationItemType itemType, String oldKey, String newKey) throws D42Exception {
		if (newKey != null && itemType.getParameterTypeByKey(oldKey) != null) {
			itemType.getParameterTypeByKey(oldKey).setKey(newKey);
		}
		List<ParameterType> parameterTypes = itemType.getParameterTypes();
		// Runs after the rename, so a renamed entry no longer carries oldKey and stays in the
		// list; an entry is removed only when newKey is null or no rename took place.
		removeParameterTypeByKey(parameterTypes, oldKey);

		itemType.setParameterTypes(new ArrayList<>(parameterTypes));
		dataManager.removeParameterType(itemType.getKey(), oldKey);
	}

	/**
	 * Removes only the first parameter whose key equals key. The key must be non-null because
	 * equals is called on it, while parameters with a null key are simply never matched.
	 */
	private void removeParameterTypeByKey(final List<ParameterType> svcParameterTypes, final String key) {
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
