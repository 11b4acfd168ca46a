/*
 * Supplies the stored parameters and template context for the Device42 field validation.
 * getDescriptorParams converts submitted form values into the STORAGE layout through
 * ValidationProperties. That layout is what AbstractValidation.passes and getVelocityParams later
 * read back from the descriptor's arguments. getVelocityParams builds the template context from
 * the detected D42 custom fields and the collectable schema. When the descriptor already has
 * arguments, it also adds the loaded properties. Subclasses choose the mode through
 * isValidatorMode.
 */
package com.evvelia.atlas.jira.workflow;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.model.serialization.MapDonor;
import com.evvelia.atlas.common.model.serialization.MapParameters;
import com.evvelia.atlas.common.util.ObjectUtils;
import com.evvelia.atlas.jira.manager.D42JiraSettingsManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.LinkedHashMap;
import java.util.Map;

public class AbstractValidationFactory {

    private static Logger.Log log = Logger.getInstance(AbstractValidationFactory.class);

    private static final String TOKEN_CUSTOM_FIELDS = "customFields";
    private static final String TOKEN_CONFIGURATION_ITEM_TYPES = "configurationItemTypes";
    private static final String TOKEN_IS_VALIDATOR_MODE = "validatorMode";
    private static final String TOKEN_VALIDATION_PROPERTIES = "validationProperties";

    private final D42JiraSettingsManager jiraSettingsManager;
    private final CustomFieldManager customFieldManager;
    private final I18nResolver i18n;
    private final D42DataManager dataManager;

    public AbstractValidationFactory(D42DataManager dataManager, D42JiraSettingsManager jiraSettingsManager, CustomFieldManager customFieldManager, I18nResolver i18n) {
        this.jiraSettingsManager = jiraSettingsManager;
        this.customFieldManager = customFieldManager;
        this.i18n = i18n;
        this.dataManager = dataManager;
    }

    /**
     * Loads with FORM, then switches the same object to STORAGE before saving, so form input is
     * rewritten in the stored layout. Only what saveToAcceptor writes ends up in the returned map.
     */
    public Map<String, ?> getDescriptorParams(Map<String, Object> formParameters) {
        MapDonor mapDonor = new MapDonor(formParameters);
        ValidationProperties validationProperties = new ValidationProperties(customFieldManager, ValidationProperties.StorageType.FORM, i18n, dataManager.getCollectableSchema());
        validationProperties.loadFromDonor(mapDonor);
        MapParameters result = new MapParameters();
        validationProperties.setStorageType(ValidationProperties.StorageType.STORAGE);
        validationProperties.saveToAcceptor(result);
        return result.getParameters();
    }

    public Map<String, ?> getVelocityParams(String velocityName, AbstractDescriptor descriptor) {
        log.error("Descriptor: " + descriptor);
        final Map<String, Object> result = new LinkedHashMap<>();
        result.put(TOKEN_CUSTOM_FIELDS, jiraSettingsManager.getD42CustomFields());
        result.put(TOKEN_CONFIGURATION_ITEM_TYPES, dataManager.getCollectableSchema());
        Map<?, ?> descriptorMap = null;
        // Validator and condition descriptors both carry an args map. Any other descriptor, or
        // none, leaves descriptorMap null, and the validationProperties entry is then omitted.
        if (descriptor instanceof ValidatorDescriptor) {
            ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) descriptor;
            descriptorMap = validatorDescriptor.getArgs();
        } else if (descriptor instanceof ConditionDescriptor) {
            ConditionDescriptor conditionDescriptor = (ConditionDescriptor) descriptor;
            descriptorMap = conditionDescriptor.getArgs();
        }
        // The flag is added only when true, so in condition mode templates find it absent rather
        // than false.
        if (isValidatorMode()) {
            result.put(TOKEN_IS_VALIDATOR_MODE, true);
        }
        if (descriptorMap != null) {
            final MapDonor mapDonor = new MapDonor(ObjectUtils.convertMapToStringMap(descriptorMap));
            // Read with STORAGE because these args were written by getDescriptorParams.
            final ValidationProperties validationProperties = new ValidationProperties(customFieldManager, ValidationProperties.StorageType.STORAGE, i18n, dataManager.getCollectableSchema());
            validationProperties.loadFromDonor(mapDonor);
            result.put(TOKEN_VALIDATION_PROPERTIES, validationProperties);
        }
        return result;
    }

    /**
     * Hook for subclasses. The base class and FieldConditionFactory both leave it false.
     */
    protected boolean isValidatorMode() {
        return false;
    }
}
