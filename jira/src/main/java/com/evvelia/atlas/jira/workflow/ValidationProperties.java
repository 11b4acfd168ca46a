/*
 * Holds one validator's rules: which custom field keys to check, an item-count condition, allowed
 * configuration item types, and AND and OR filter strings. The rules are read from a
 * ParameterDonor by loadFromDonor and written to a ParameterAcceptor by saveToAcceptor. Arrays use
 * a flat "_count" / "_index" key scheme. checkValidation then applies the rules to a map from
 * custom field id to configuration items and throws InvalidInputException naming the failing keys.
 * The Schema passed to the constructor resolves type and parameter keys during loading, so loading
 * must happen before checks that depend on those lists.
 */
package com.evvelia.atlas.jira.workflow;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.sal.api.message.I18nResolver;
import com.evvelia.atlas.common.model.core.ConfigurationItem;
import com.evvelia.atlas.common.model.core.Parameter;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.core.schema.ParameterType;
import com.evvelia.atlas.common.model.core.schema.Schema;
import com.evvelia.atlas.common.model.serialization.ParameterAcceptor;
import com.evvelia.atlas.common.model.serialization.ParameterDonor;
import com.evvelia.atlas.common.model.serialization.Parameterizable;
import com.evvelia.atlas.common.util.EnumKeyStorage;
import com.evvelia.atlas.common.util.ObjectUtils;
import com.opensymphony.workflow.InvalidInputException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ValidationProperties implements Parameterizable {

    public static final String TOKEN_CUSTOM_FIELD = "customField";
    public static final String TOKEN_CUSTOM_FIELD_ANY = "any";
    public static final String TOKEN_CUSTOM_FIELD_ALL = "all";
    public static final String TOKEN_CUSTOM_FIELD_NONE = "none";
    /**
     * Empty text marks SINGLE; in stored data the customField token then holds the chosen field's
     * id rather than this value (see saveToAcceptor and loadFromDonor).
     */
    public static final String TOKEN_CUSTOM_FIELD_SINGLE = "";
    public static final String TOKEN_LIVE = "live";
    public static final String TOKEN_ERROR_MESSAGE = "errorMessage";
    public static final String TOKEN_AMOUNT_QUALIFIER = "amountQualifier";
    public static final String TOKEN_AMOUNT_QUALIFIER_ANY = "";
    public static final String TOKEN_AMOUNT_QUALIFIER_EQUALS = "eq";
    public static final String TOKEN_AMOUNT_QUALIFIER_EQUALS_OR_MORE = "gt";
    public static final String TOKEN_AMOUNT_QUALIFIER_EQUALS_OR_LESS = "lt";
    public static final String TOKEN_AMOUNT = "amount";
    public static final String TOKEN_CONFIGURATION_ITEM_TYPE_VALUES = "configurationItemTypeValues";
    public static final String TOKEN_FILTER_VALUE = "filterValue";
    /**
     * Array encoding: an array stored under "values" with two entries becomes "values_count" = 2,
     * "values_0" and "values_1".
     */
    public static final String TOKEN_ARRAY_TOTAL = "_count";
    public static final String TOKEN_ARRAY_SEPARATOR = "_";

    /**
     * Decides how checkValidation combines per-field results: ANY needs one passing field, ALL
     * needs every field to pass, NONE inverts each field's result, and SINGLE checks only the
     * configured field's key.
     */
    public static enum CustomFieldLimit implements EnumKeyStorage.TextValue {
        ANY(TOKEN_CUSTOM_FIELD_ANY), ALL(TOKEN_CUSTOM_FIELD_ALL), NONE(TOKEN_CUSTOM_FIELD_NONE), SINGLE(TOKEN_CUSTOM_FIELD_SINGLE);

        private String textValue;
        private static EnumKeyStorage<CustomFieldLimit> keyStorage = new EnumKeyStorage<CustomFieldLimit>(SINGLE, values());

        CustomFieldLimit(String textValue) {
            this.textValue = textValue;
        }

        public String getTextValue() {
            return this.textValue;
        }

        public static CustomFieldLimit getByTextValue(String textValue) {
            return keyStorage.getByTextValue(textValue);
        }

    }

    /**
     * Count condition on the number of items in a field: EQUALS needs exactly the amount,
     * MOREEQUALS at least it ("gt"), LESSEQUALS at most it ("lt"); ANY skips the count check.
     */
    public static enum ConfigurationItemCountType implements EnumKeyStorage.TextValue {
        ANY(TOKEN_AMOUNT_QUALIFIER_ANY), EQUALS(TOKEN_AMOUNT_QUALIFIER_EQUALS),
        MOREEQUALS(TOKEN_AMOUNT_QUALIFIER_EQUALS_OR_MORE), LESSEQUALS(TOKEN_AMOUNT_QUALIFIER_EQUALS_OR_LESS);

        private String textValue;
        private static EnumKeyStorage<ConfigurationItemCountType> keyStorage = new EnumKeyStorage<ConfigurationItemCountType>(ANY, values());

        ConfigurationItemCountType(String textValue) {
            this.textValue = textValue;
        }

        public String getTextValue() {
            return this.textValue;
        }

        public static ConfigurationItemCountType getByTextValue(String textValue) {
            return keyStorage.getByTextValue(textValue);
        }

    }

    /**
     * STORAGE reads arrays in the "_count"/"_index" encoding; FORM reads them as ready String[]
     * values and cannot be saved.
     */
    public static enum StorageType {
        STORAGE, FORM;
    }

    /**
     * One filter rule parsed from text of the form "qualifier typeKey paramKey operator value",
     * with single spaces between the first four words. The value is everything after the fourth
     * space and may itself contain spaces. For example, "or server os eq linux" gives OR, type
     * server if the schema knows it, parameter os, EQUALS and value "linux".
     */
    public static class FilterValue {

        public static enum FilterQualifier implements EnumKeyStorage.TextValue {
            AND(TOKEN_FILTER_VALUE_QUALIFIER_AND), OR(TOKEN_FILTER_VALUE_QUALIFIER_OR);

            private String textValue;
            private static EnumKeyStorage<FilterQualifier> keyStorage = new EnumKeyStorage<FilterQualifier>(AND, values());

            FilterQualifier(String textValue) {
                this.textValue = textValue;
            }

            public String getTextValue() {
                return this.textValue;
            }

            public static FilterQualifier getByTextValue(String textValue) {
                return keyStorage.getByTextValue(textValue);
            }

        }

        public static enum FilterParamOperator implements EnumKeyStorage.TextValue {
            EXISTS(TOKEN_FILTER_VALUE_PARAM_OPERATOR_EXISTS), EQUALS(TOKEN_FILTER_VALUE_PARAM_OPERATOR_EQUALS),
            IN(TOKEN_FILTER_VALUE_PARAM_OPERATOR_IN), NOTIN(TOKEN_FILTER_VALUE_PARAM_OPERATOR_NOTIN);

            private String textValue;
            private static EnumKeyStorage<FilterParamOperator> keyStorage = new EnumKeyStorage<FilterParamOperator>(EXISTS, values());

            FilterParamOperator(String textValue) {
                this.textValue = textValue;
            }

            public String getTextValue() {
                return this.textValue;
            }

            public static FilterParamOperator getByTextValue(String textValue) {
                return keyStorage.getByTextValue(textValue);
            }

        }

        public static final String TOKEN_FILTER_VALUE_QUALIFIER_AND = "and";
        public static final String TOKEN_FILTER_VALUE_QUALIFIER_OR = "or";
        /**
         * The EXISTS operator is an empty word, so its text has two spaces in a row, as in "and
         * server os  ".
         */
        public static final String TOKEN_FILTER_VALUE_PARAM_OPERATOR_EXISTS = "";
        public static final String TOKEN_FILTER_VALUE_PARAM_OPERATOR_EQUALS = "eq";
        public static final String TOKEN_FILTER_VALUE_PARAM_OPERATOR_IN = "in";
        public static final String TOKEN_FILTER_VALUE_PARAM_OPERATOR_NOTIN = "notin";

        private String filterValue;
        private FilterQualifier qualifier = FilterQualifier.AND;
        private ConfigurationItemType configurationItemType;
        private ParameterType parameterType;
        private FilterParamOperator paramOperator = FilterParamOperator.EXISTS;
        private String value;
        /**
         * Set when the text runs out of spaces before the value; fields parsed before that point
         * keep their values and later ones keep their defaults.
         */
        private boolean failed = false;

        public FilterValue(String filterValue, Schema schema) {
            this.filterValue = filterValue;
            String parsingValue = filterValue;
            try {
                // indexOf returns -1 when no space is left; substring(0, -1) then throws, and the
                // outer catch marks the filter as failed.
                int end = parsingValue.indexOf(' ');
                this.qualifier = FilterQualifier.getByTextValue(parsingValue.substring(0, end));
                parsingValue = parsingValue.substring(end + 1);
                end = parsingValue.indexOf(' ');
                ConfigurationItemType configurationItemType = null;
                // An unknown type key is swallowed, leaving the type null; checkFilter then
                // applies the filter to items of every type.
                try {
                    configurationItemType = schema.getByKey(parsingValue.substring(0, end));
                    setConfigurationItemType(configurationItemType);
                } catch (Exception e) {
                    // Passing
                }
                parsingValue = parsingValue.substring(end + 1);
                end = parsingValue.indexOf(' ');
                try {
                    // The parameter key is resolved only within a known type; when it stays null,
                    // checkFilter tries every parameter of the item.
                    if (configurationItemType != null) {
                        ParameterType parameterType = configurationItemType.getParameterTypeByKey(parsingValue.substring(0, end));
                        if (parameterType != null) {
                            setParameterType(parameterType);
                        }
                    }
                } catch (Exception e) {
                    // Passing
                }
                parsingValue = parsingValue.substring(end + 1);
                end = parsingValue.indexOf(' ');
                this.paramOperator = FilterValue.FilterParamOperator.getByTextValue(parsingValue.substring(0, end));
                parsingValue = parsingValue.substring(end + 1);
                end = parsingValue.indexOf(' ');
                // The remainder after the operator word is kept whole, including any further
                // spaces.
                this.value = parsingValue;
            } catch (Exception e) {
                failed = true;
            }
        }

        public String getFilterValue() {
            return filterValue;
        }

        public void setFilterValue(String filterValue) {
            this.filterValue = filterValue;
        }

        public FilterQualifier getQualifier() {
            return qualifier;
        }

        public void setQualifier(FilterQualifier qualifier) {
            this.qualifier = qualifier;
        }

        public FilterParamOperator getParamOperator() {
            return paramOperator;
        }

        public void setParamOperator(FilterParamOperator paramOperator) {
            this.paramOperator = paramOperator;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public boolean isFailed() {
            return failed;
        }

        public ConfigurationItemType getConfigurationItemType() {
            return configurationItemType;
        }

        public void setConfigurationItemType(ConfigurationItemType configurationItemType) {
            this.configurationItemType = configurationItemType;
        }

        public ParameterType getParameterType() {
            return parameterType;
        }

        public void setParameterType(ParameterType parameterType) {
            this.parameterType = parameterType;
        }

    }

    private final CustomFieldManager customFieldManager;
    private final I18nResolver i18n;
    /**
     * Only consulted for SINGLE; loadFromDonor does not reset it for other limits.
     */
    private CustomFieldLimit customFieldLimit;
    private CustomField customField;
    private boolean live;
    private String errorMessage;
    private ConfigurationItemCountType configurationItemCountType;
    /**
     * Meaningful only when the count type is not ANY; loadFromDonor leaves the previous value in
     * place otherwise.
     */
    private long configurationItemCount;
    private List<ConfigurationItemType> configurationItemTypes = new ArrayList<ConfigurationItemType>();
    /**
     * loadFromDonor splits filters into these two lists by their qualifier word; saveToAcceptor
     * writes them back as one array.
     */
    private List<FilterValue> andFilterValues = new ArrayList<FilterValue>();
    private List<FilterValue> orFilterValues = new ArrayList<FilterValue>();

    private StorageType storageType;

    private Schema schema;

    public static final String getArrayCountToken(String token) {
        return token + TOKEN_ARRAY_TOTAL;
    }

    public static final String getArrayIndexToken(String token, int index) {
        return token + TOKEN_ARRAY_SEPARATOR + index;
    }

    /**
     * A missing or non-numeric count leaves amount at -1, giving an empty array. Index entries
     * that are absent stay null in the result, so an array of length 3 with only "_0" present
     * yields [x, null, null].
     */
    private static String[] extractArray(ParameterDonor input, String tokenName) {
        Object amountObject = input.get(getArrayCountToken(tokenName));
        int amount = -1;
        try {
            amount = Integer.parseInt(amountObject.toString());
        } catch (Exception e) {
            // Passing
        }
        if (amount < 0) {
            return new String[0];
        }
        String[] result = new String[amount];
        for (int i = 0; i < amount; i++) {
            Object valueIndexedObject = input.get(getArrayIndexToken(tokenName, i));
            if (valueIndexedObject != null) {
                result[i] = valueIndexedObject.toString();
            }
        }

        return result;
    }

    /**
     * A null array is written as count 0, so loading it gives an empty array.
     */
    private void addArray(String[] stringArray, ParameterAcceptor to, String tokenName) {
        if (stringArray != null) {
            to.addParameter(getArrayCountToken(tokenName), stringArray.length);
            for (int i = 0; i < stringArray.length; i++) {
                to.addParameter(getArrayIndexToken(tokenName, i), stringArray[i]);
            }
        } else {
            to.addParameter(getArrayCountToken(tokenName), 0);
        }
    }

    /**
     * Anything other than a String[], such as a single String or null, is treated as an empty
     * array.
     */
    private String[] getStringArray(Object stringArrayObject) {
        if (stringArrayObject instanceof String[]) {
            return (String[]) stringArrayObject;
        } else {
            return new String[0];
        }
    }

    /**
     * customFieldManager resolves the SINGLE field id on load, i18n supplies the default error
     * text, and schema resolves item type and parameter keys.
     */
    public ValidationProperties(CustomFieldManager customFieldManager, StorageType storageType, I18nResolver i18n, Schema schema) {
        this.customFieldManager = customFieldManager;
        this.storageType = storageType;
        this.i18n = i18n;
        this.schema = schema;
    }

    public CustomFieldLimit getCustomFieldLimit() {
        return customFieldLimit;
    }

    public void setCustomFieldLimit(CustomFieldLimit customFieldLimit) {
        this.customFieldLimit = customFieldLimit;
    }

    public CustomField getCustomField() {
        return customField;
    }

    public void setCustomField(CustomField customField) {
        this.customField = customField;
    }

    public boolean isLive() {
        return live;
    }

    public void setLive(boolean live) {
        this.live = live;
    }

    public ConfigurationItemCountType getConfigurationItemCountType() {
        return configurationItemCountType;
    }

    public void setConfigurationItemCountType(ConfigurationItemCountType configurationItemCountType) {
        this.configurationItemCountType = configurationItemCountType;
    }

    public long getConfigurationItemCount() {
        return configurationItemCount;
    }

    public void setConfigurationItemCount(long configurationItemCount) {
        this.configurationItemCount = configurationItemCount;
    }

    public List<ConfigurationItemType> getConfigurationItemTypes() {
        return configurationItemTypes;
    }

    public void setConfigurationItemTypes(List<ConfigurationItemType> configurationItemTypes) {
        this.configurationItemTypes = configurationItemTypes;
    }

    public List<FilterValue> getAndFilterValues() {
        return andFilterValues;
    }

    public List<FilterValue> getOrFilterValues() {
        return orFilterValues;
    }

    public List<FilterValue> getFilterValues() {
        List<FilterValue> result = new ArrayList<FilterValue>();
        result.addAll(andFilterValues);
        result.addAll(orFilterValues);
        return result;
    }

    /**
     * True only when there are no types or filters and the count type is ANY; the custom field
     * limit is not considered, and a null count type gives false.
     */
    public boolean isTrivial() {
        return (configurationItemTypes.isEmpty()) && (andFilterValues.isEmpty()) && (orFilterValues.isEmpty()) && (ConfigurationItemCountType.ANY.equals(configurationItemCountType));
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public void setStorageType(StorageType storageType) {
        this.storageType = storageType;
    }

    @Override
    public void saveToAcceptor(ParameterAcceptor output) {
        // customFieldLimit and configurationItemCountType must be set before saving, since their
        // text values are dereferenced here.
        switch (storageType) {
            case FORM: {
                throw new UnsupportedOperationException();
            }
            case STORAGE: {
                // SINGLE without a field falls to the else branch and stores the empty SINGLE
                // token.
                if (CustomFieldLimit.SINGLE.equals(customFieldLimit) && (customField != null)) {
                    output.addParameter(TOKEN_CUSTOM_FIELD, customField.getId());
                } else {
                    output.addParameter(TOKEN_CUSTOM_FIELD, customFieldLimit.getTextValue());
                }
                output.addParameter(TOKEN_AMOUNT_QUALIFIER, configurationItemCountType.getTextValue());
                output.addParameter(TOKEN_LIVE, live);
                output.addParameter(TOKEN_ERROR_MESSAGE, errorMessage);
                // The amount is written only for a real count condition; for ANY a null amount is
                // stored.
                if (!ConfigurationItemCountType.ANY.equals(configurationItemCountType)) {
                    output.addParameter(TOKEN_AMOUNT, Long.toString(configurationItemCount));
                } else {
                    output.addParameter(TOKEN_AMOUNT, null);
                }
                String[] configurationItemTypesArray = new String[configurationItemTypes.size()];
                for (int i = 0; i < configurationItemTypesArray.length; i++) {
                    configurationItemTypesArray[i] = configurationItemTypes.get(i).getKey();
                }
                addArray(configurationItemTypesArray, output, TOKEN_CONFIGURATION_ITEM_TYPE_VALUES);
                // AND filters come first, then OR; each string keeps its qualifier word, which
                // sorts it back into the right list on load.
                List<FilterValue> totalFilterValues = getFilterValues();
                String[] filterValuesArray = new String[totalFilterValues.size()];
                for (int i = 0; i < filterValuesArray.length; i++) {
                    filterValuesArray[i] = totalFilterValues.get(i).getFilterValue();
                }
                addArray(filterValuesArray, output, TOKEN_FILTER_VALUE);
                break;
            }
        }
    }

    @Override
    public void loadFromDonor(ParameterDonor input) {
        // Clearing first makes a load replace the earlier rules instead of appending to them.
        this.configurationItemTypes.clear();
        this.andFilterValues.clear();
        this.orFilterValues.clear();
        String customFieldId = ObjectUtils.flattenObjectStringArray(input.get(TOKEN_CUSTOM_FIELD));
        customFieldLimit = CustomFieldLimit.getByTextValue(customFieldId);
        // A token that resolves to SINGLE is taken as a custom field id; if no field has that id,
        // customField becomes null, and checkValidation then checks no key.
        if (customFieldLimit == CustomFieldLimit.SINGLE) {
            customField = customFieldManager.getCustomFieldObject(customFieldId);
        }
        String liveString = ObjectUtils.flattenObjectStringArray(input.get(TOKEN_LIVE));
        // A missing or unreadable live value defaults to false.
        live = ObjectUtils.booleanValue(liveString, false);
        errorMessage = ObjectUtils.flattenObjectStringArray(input.get(TOKEN_ERROR_MESSAGE));
        String amountQualifier = ObjectUtils.flattenObjectStringArray(input.get(TOKEN_AMOUNT_QUALIFIER));
        this.configurationItemCountType = ConfigurationItemCountType.getByTextValue(amountQualifier);
        if (!ConfigurationItemCountType.ANY.equals(this.configurationItemCountType)) {
            configurationItemCount = ObjectUtils.longValue(ObjectUtils.flattenObjectStringArray(input.get(TOKEN_AMOUNT)));
        }
        // FORM input carries the keys as a String[]; STORAGE input uses the "_count"/"_index"
        // encoding written by addArray.
        String[] configurationItemTypeKeys = StorageType.FORM.equals(storageType) ? getStringArray(input.get(TOKEN_CONFIGURATION_ITEM_TYPE_VALUES)) : extractArray(input, TOKEN_CONFIGURATION_ITEM_TYPE_VALUES);
        for (String configurationItemTypeKey : configurationItemTypeKeys) {
            // Keys the schema does not know, including null entries, are dropped; lookup
            // exceptions are swallowed.
            try {
                ConfigurationItemType configurationItemType = schema.getByKey(configurationItemTypeKey);
                if (configurationItemType != null) {
                    configurationItemTypes.add(configurationItemType);
                }
            } catch (Exception e) {
                // Passing
            }
        }
        String[] filterValueStrings = StorageType.FORM.equals(storageType) ? getStringArray(input.get(TOKEN_FILTER_VALUE)) : extractArray(input, TOKEN_FILTER_VALUE);
        for (String filterValueString : filterValueStrings) {
            // A filter is kept even when its parsing failed; the two qualifier tests are
            // exclusive, so each filter lands in at most one list.
            FilterValue filterValue = new FilterValue(filterValueString, schema);
            if (FilterValue.FilterQualifier.AND.equals(filterValue.getQualifier())) {
                andFilterValues.add(filterValue);
            }
            if (FilterValue.FilterQualifier.OR.equals(filterValue.getQualifier())) {
                orFilterValues.add(filterValue);
            }
        }
    }

    @Override
    public void clear(ParameterAcceptor output) {
        throw new UnsupportedOperationException();
    }

    /**
     * A null parameter means the item lacks the parameter, so the filter fails. EXISTS passes for
     * any present parameter, EQUALS needs an exact string match, and IN or NOTIN pass when the
     * parameter's own filter check returns true or false respectively.
     */
    private boolean checkFilterParameter(Parameter parameter, FilterValue filterValue) {
        if (parameter == null) {
            return false;
        }
        if (filterValue.paramOperator == FilterValue.FilterParamOperator.EQUALS) {
            // A blank filter value must meet a blank parameter value; for example, filter ""
            // against parameter "x" fails here.
            if (StringUtils.isBlank(filterValue.getValue())) {
                if (StringUtils.isNotBlank(parameter.getValue())) {
                    return false;
                }
            }
            if (!filterValue.getValue().equals(parameter.getValue())) {
                return false;
            }
        } else if (filterValue.paramOperator != FilterValue.FilterParamOperator.EXISTS) {
            boolean parameterPassed = parameter.checkParameterFilterValue(filterValue.getValue());
            if (filterValue.paramOperator == FilterValue.FilterParamOperator.IN) {
                if (!parameterPassed) {
                    return false;
                }
            }
            if (filterValue.paramOperator == FilterValue.FilterParamOperator.NOTIN) {
                if (parameterPassed) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * An item whose type differs from the filter's type counts as matching, so a type-specific
     * filter never rejects items of other types. With no parameter type set, the item passes if
     * any of its parameters passes.
     */
    private boolean checkFilter(ConfigurationItem configurationItem, FilterValue filterValue) {
        if ((filterValue.getConfigurationItemType() != null) && (filterValue.getConfigurationItemType().getKey() != null) && (configurationItem.getType() != null)) {
            if (!filterValue.getConfigurationItemType().getKey().equals(configurationItem.getType().getKey())) {
                return true;
            }
        }
        if (filterValue.getParameterType() != null) {
            return checkFilterParameter(configurationItem.getParameter(filterValue.getParameterType()), filterValue);
        } else {
            for (Parameter parameter : configurationItem) {
                if (checkFilterParameter(parameter, filterValue)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Passes when at least one item satisfies the filter; an empty list never passes.
     */
    private boolean checkFilter(List<ConfigurationItem> validatingValues, FilterValue filterValue) {
        for (ConfigurationItem configurationItem : validatingValues) {
            if (checkFilter(configurationItem, filterValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validates an artifact set against the configured validation rules. Returns failOnSuccess if a rule fails,
     * otherwise its negation.
     */
    private boolean checkValue(List<ConfigurationItem> validatingValues, boolean failOnSuccess) {
        // Example: MOREEQUALS with an amount of 2 and a list of one item fails here.
        if (configurationItemCountType != ConfigurationItemCountType.ANY) {
            int validatingValuesCount = validatingValues.size();
            if ((validatingValuesCount != configurationItemCount) && (configurationItemCountType == ConfigurationItemCountType.EQUALS)) {
                return failOnSuccess;
            }
            if ((validatingValuesCount > configurationItemCount) && (configurationItemCountType == ConfigurationItemCountType.LESSEQUALS)) {
                return failOnSuccess;
            }
            if ((validatingValuesCount < configurationItemCount) && (configurationItemCountType == ConfigurationItemCountType.MOREEQUALS)) {
                return failOnSuccess;
            }
        }
        // With allowed types configured, an empty list fails, and only the first item's type is
        // compared with them.
        if ((configurationItemTypes != null) && (configurationItemTypes.size() > 0)) {
            if (validatingValues.size() == 0) {
                return failOnSuccess;
            }
            ConfigurationItemType validatingType = validatingValues.get(0).getType();
            if (!configurationItemTypes.contains(validatingType)) {
                return failOnSuccess;
            }
        }
        // Every AND filter must be satisfied by some item in the list.
        for (FilterValue filterValue : andFilterValues) {
            if (!checkFilter(validatingValues, filterValue)) {
                return failOnSuccess;
            }
        }
        // With no OR filters this check passes; otherwise at least one OR filter must be satisfied
        // by some item.
        boolean orFilterPassed = (orFilterValues.size() == 0);
        for (FilterValue filterValue : orFilterValues) {
            if (checkFilter(validatingValues, filterValue)) {
                orFilterPassed = true;
                break;
            }
        }
        if (!orFilterPassed) {
            return failOnSuccess;
        }
        // Reached only when every rule holds; with failOnSuccess (the NONE limit) the result is
        // inverted, so a field passes only when it breaks a rule.
        return !failOnSuccess;
    }

    /**
     * Validates artifact set against set of configured validation rules.
     *
     * @param validatedValues - set of artifacts assigned to various custom field mappings.
     * @throws InvalidInputException on any error because of failed validation.
     */
    public void checkValidation(Map<String, List<ConfigurationItem>> validatedValues) throws InvalidInputException {
        boolean anyPassed = false;
        InvalidInputException errors = null;
        // For SINGLE, every key other than the configured field's id is skipped, so a map without
        // that id raises no error.
        for (String key : validatedValues.keySet()) {
            if (customFieldLimit == CustomFieldLimit.SINGLE) {
                if ((customField == null) || (!customField.getId().equals(key))) {
                    continue;
                }
            }
            boolean checkValueResult = checkValue(validatedValues.get(key), customFieldLimit == CustomFieldLimit.NONE);
            // ANY stops at the first passing key and ignores failures seen before it.
            if (checkValueResult && (customFieldLimit == CustomFieldLimit.ANY)) {
                return;
            }
            // For SINGLE, ALL and NONE, every key is still visited, so each failing key gets its
            // own entry. Example: ALL with key A passing and key B failing throws one exception
            // with an error under B.
            if (!checkValueResult && ((customFieldLimit == CustomFieldLimit.SINGLE) || (customFieldLimit == CustomFieldLimit.ALL) || (customFieldLimit == CustomFieldLimit.NONE))) {
                if (errors == null) {
                    errors = new InvalidInputException(getErrorMessage());
                }
                errors.addError(key, getErrorMessage());
            }
            // Only read for ANY, where it records whether any key passed.
            anyPassed |= checkValueResult;
        }
        // ANY with no passing key, including an empty map, throws a single general error. ALL and
        // NONE with an empty map pass.
        if ((customFieldLimit == CustomFieldLimit.ANY) && (!anyPassed)) {
            errors = new InvalidInputException(getErrorMessage());
        }
        if (errors != null) {
            throw errors;
        }
    }

    /**
     * A blank configured message falls back to the localized default; saveToAcceptor stores the
     * raw field, not this result.
     */
    public String getErrorMessage() {
        if (StringUtils.isBlank(errorMessage)) {
            return i18n.getText("com.evvelia.atlas.jira.fieldvalidator.defaultmessage");
        } else {
            return errorMessage;
        }
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

}
