/*
 * Checks Device42-backed custom fields on an issue during a workflow transition. passes rebuilds
 * the saved ValidationProperties from the workflow arguments. It then collects configuration items
 * for either the one configured field or every detected D42 custom field, and hands them to
 * checkValidation. getCustomFieldValue resolves each field's stored text into configuration items
 * through the data manager. In live mode it first calls updateConfigurationItemValues, which
 * fetches the referenced items from Device42 over REST and writes them into that store, so the
 * lookup reads the fetched data.
 */
package com.evvelia.atlas.jira.workflow;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.sal.api.message.I18nResolver;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42SettingsManager;
import com.evvelia.atlas.common.model.D42ConnectionInfo;
import com.evvelia.atlas.common.model.D42DataHelper;
import com.evvelia.atlas.common.model.D42ValueHolder;
import com.evvelia.atlas.common.model.core.ConfigurationItem;
import com.evvelia.atlas.common.model.core.schema.Schema;
import com.evvelia.atlas.common.model.serialization.MapDonor;
import com.evvelia.atlas.common.remote.Device42RestClient;
import com.evvelia.atlas.common.util.ObjectUtils;
import com.evvelia.atlas.jira.manager.D42JiraSettingsManager;
import com.opensymphony.workflow.InvalidInputException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

public class AbstractValidation {

    private static final Logger.Log log = Logger.getInstance(AbstractValidation.class);

    private final CustomFieldManager customFieldManager;
    private final D42JiraSettingsManager jiraSettingsManager;
    private final D42SettingsManager settingsManager;
    private final D42DataManager dataManager;

    private final I18nResolver i18n;

    // Reloads the referenced configuration items from Device42 and stores them in the local cache
    private boolean updateConfigurationItemValues(String value) {
        // One schema is read here and reused both to parse the field value and for every REST
        // fetch in the loop below.
        final Schema collectableSchema = dataManager.getCollectableSchema();
        final D42ValueHolder valueHolder = D42ValueHolder.createD42FieldValueHolder(collectableSchema, value);
        // A value that yields no ids returns false before any connection is made.
        if (valueHolder.getIds() == null) {
            return false;
        }
        final D42ConnectionInfo connectionInfo = settingsManager.getConnectionInfo();
        // Without a configured connection no REST client can be built, so the method returns false
        // and the store is left unchanged.
        if (connectionInfo == null || !connectionInfo.isConfigured()) {
            return false;
        }
        try {
            Device42RestClient restClient = new Device42RestClient(connectionInfo.getBaseUrl(), connectionInfo.getUsername(), connectionInfo.getPassword(), connectionInfo.getDefaultLimit());
            List<ConfigurationItem> configurationItems = new ArrayList<>();
            // Each id is fetched on its own. An id that comes back null is logged and skipped, and
            // the remaining items are still saved: for ids A, B and C where B is missing, only A
            // and C are stored.
            for (String id : valueHolder.getIds()) {
                log.debug("id from holder: " + id);
                ConfigurationItem configurationItem = restClient.getSingle(collectableSchema, valueHolder.getType(), id);
                if (configurationItem != null) {
                    configurationItems.add(configurationItem);
                } else {
                    if (valueHolder.getType() != null) {
                        log.error("Configuration item with type " + valueHolder.getType().getKey() + " and id " + id + " was not syncrhonised, skipping");
                    } else {
                        log.error("Configuration item has no type and id " + id + ", synchronization impossible");
                    }
                }
            }
            // Reached even when every fetch came back null, in which case an empty list is passed.
            dataManager.createOrUpdateCIs(configurationItems, false);
            return true;
        } catch (Exception e) {
            log.error("Failed to synchronize data", e);
            return false;
        }
    }

    /**
     * Never returns null: a blank field value, or a failure while building the helper, yields an
     * empty list.
     */
    private List<ConfigurationItem> getCustomFieldValue(@Nonnull Issue issue, @Nonnull CustomField customField, boolean isLive) {
        List<ConfigurationItem> result = null;
        final String cfValue = ObjectUtils.stringValue(issue.getCustomFieldValue(customField));
        if (StringUtils.isNotBlank(cfValue)) {
            if (isLive) {
                // The refresh's boolean result is not checked, so the lookup below reads the store
                // whether or not the refresh succeeded.
                updateConfigurationItemValues(cfValue);
            }
            // Project id and field id select the filter context for the lookup. An issue without a
            // project uses 0 as the first level.
            long firstLevelId = issue.getProjectId() == null ? 0 : issue.getProjectId();
            long secondLevelId = customField.getIdAsLong();
            try {
                D42DataHelper dataHelper = D42DataHelper.create(dataManager, null, null)
                        .filterInfo(firstLevelId, secondLevelId).value(cfValue).build();
                result = dataHelper.getConfigurationItems();
            } catch (Exception e) {
                log.error("Failed to get custom field value", e);
            }
        }
        if (result == null) {
            result = new ArrayList<>();
        }
        return result;
    }

    public AbstractValidation(CustomFieldManager customFieldManager, D42JiraSettingsManager jiraSettingsManager, D42DataManager dataManager, D42SettingsManager settingsManager, I18nResolver i18n) {
        this.customFieldManager = customFieldManager;
        this.jiraSettingsManager = jiraSettingsManager;
        this.dataManager = dataManager;
        this.settingsManager = settingsManager;
        this.i18n = i18n;
    }

    public void passes(Issue issue, Map<?, ?> args) throws InvalidInputException {
        // STORAGE matches the layout written by AbstractValidationFactory.getDescriptorParams, so
        // the arguments saved with the workflow are read back in the same form.
        final ValidationProperties validationProperties = new ValidationProperties(customFieldManager, ValidationProperties.StorageType.STORAGE, i18n, dataManager.getCollectableSchema());
        final MapDonor mapDonor = new MapDonor(ObjectUtils.convertMapToStringMap(args));
        validationProperties.loadFromDonor(mapDonor);
        // A trivial configuration has nothing to check, so the issue passes without any field
        // being read.
        if (validationProperties.isTrivial()) {
            return;
        }
        // Keyed by custom field id in insertion order. When no specific field is configured, every
        // field from getD42CustomFields is checked.
        Map<String, List<ConfigurationItem>> checkedValues = new LinkedHashMap<>();
        if (validationProperties.getCustomField() != null) {
            final CustomField customField = validationProperties.getCustomField();
            checkedValues.put(customField.getId(), getCustomFieldValue(issue, customField, validationProperties.isLive()));
        } else {
            List<CustomField> detectedCustomFields = jiraSettingsManager.getD42CustomFields();
            for (CustomField customField : detectedCustomFields) {
                checkedValues.put(customField.getId(), getCustomFieldValue(issue, customField, validationProperties.isLive()));
            }
        }
        // passes declares InvalidInputException, and FieldCondition treats that exception as a
        // failed check.
        validationProperties.checkValidation(checkedValues);
    }
}
