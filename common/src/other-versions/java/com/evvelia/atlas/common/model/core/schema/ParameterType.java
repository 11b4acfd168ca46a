/*
 * Abstract base for schema entries that describe a parameter: key, name, description, view weight
 * and flags, plus settings that belong to a subclass. A factory maps each ParameterValueType to
 * its concrete subclass and can load the new instance from a donor in one step. Saving, loading
 * and clearing handle the shared fields here and then call the matching abstract hook for the
 * subclass's own data, which can also be set and read as a JSON string. Validation checks the
 * shared fields first, then the subclass part, and adds localized messages to an ErrorHolder.
 * Equality and hashing use the key alone.
 */
package com.evvelia.atlas.common.model.core.schema;

import com.atlassian.sal.api.message.I18nResolver;
import com.evvelia.atlas.common.model.serialization.ErrorHolder;
import com.evvelia.atlas.common.model.serialization.JsonParameters;
import com.evvelia.atlas.common.model.serialization.MapDonor;
import com.evvelia.atlas.common.model.serialization.ParameterAcceptor;
import com.evvelia.atlas.common.model.serialization.ParameterDonor;
import com.evvelia.atlas.common.model.serialization.Parameterizable;
import com.evvelia.atlas.common.util.JsonUtil;
import com.evvelia.atlas.common.util.ObjectUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class ParameterType implements Parameterizable {
	
	/**
	 * Each value type carries the message key used to look up its label.
	 */
	public enum ParameterValueType { 
		SIMPLE("com.evvelia.atlas.page.configuration.parameter.valuetype.simple.label"),
		REFERENCE("com.evvelia.atlas.page.configuration.parameter.valuetype.reference.label"),
		MULTIREFERENCE("com.evvelia.atlas.page.configuration.parameter.valuetype.multireference.label");

		private final String i18nKey;

		ParameterValueType(String i18nKey) {
			this.i18nKey = i18nKey;
		}

		public String getI18nKey() {
			return i18nKey;
		}
	};
	
	public static final String PARAM_TYPE_KEY = "key";
	public static final String PARAM_TYPE_NAME = "name";
	public static final String PARAM_TYPE_DESCRIPTION = "description";
	public static final String PARAM_TYPE_VALUE_TYPE = "valueType";
	public static final String PARAM_TYPE_VIEW_WEIGHT = "viewWeight";
	public static final String PARAM_TYPE_FILTER_ENABLED = "filterEnabled";
	public static final String PARAM_TYPE_SEARCH_ENABLED = "searchEnabled";
	public static final String PARAM_TYPE_PARAM_ENABLED = "paramEnabled";
	public static final String PARAM_TYPE_ADDITIONAL_DATA = "additionalData";
	
	private String key;
	private String name;
	private String description;
	private boolean enabled;
	protected final ParameterValueType valueType;
	private int viewWeight;
	/**
	 * Kept as loaded text beside the parsed int, so validate can tell a missing weight from a
	 * malformed one.
	 */
	private String viewWeightRaw;
	/**
	 * Holds the last string passed to setAdditionalTypeData. The getter rebuilds JSON from
	 * subclass state instead of returning this field.
	 */
	protected String additionalTypeData;
	private boolean defaultFilterViewEnabled;
	private boolean searchEnabled;
	
	
	/**
	 * The value type is read first because it decides which subclass to create, with SIMPLE as the
	 * fallback. Only then are the remaining fields loaded into the new instance.
	 */
	public static ParameterType createParameter(ParameterDonor parameterDonor) {
		ParameterValueType parameterValueType = ObjectUtils.enumValue(parameterDonor.get(PARAM_TYPE_VALUE_TYPE), ParameterValueType.class, ParameterValueType.SIMPLE);
		ParameterType parameterType = createParameter(parameterValueType);
		parameterType.loadFromDonor(parameterDonor);
		return parameterType;
	}
	
	/**
	 * Each of the three enum constants maps to one subclass. The new instance keeps default fields
	 * until it is loaded or set.
	 */
	public static ParameterType createParameter(ParameterValueType parameterValueType) {
		ParameterType parameterType = null;
		switch(parameterValueType) {
		case SIMPLE:
			parameterType = new SimpleParameterType();
			break;
		case REFERENCE:
			parameterType = new ReferenceParameterType();
			break;
		case MULTIREFERENCE:
			parameterType = new MultiReferenceParameterType();
			break;
		}
		return parameterType;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getKey() {
		return key;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public ParameterValueType getValueType() {
		return valueType;
	}
	
	protected ParameterType(ParameterValueType valueType) {
		this.valueType = valueType;
	}
	
	/**
	 * Built fresh from the subclass hook on each call, so it reflects current state rather than
	 * the stored string.
	 */
	public String getAdditionalTypeData() {
		JsonParameters jsonParameters = new JsonParameters();
		addAdditionalParameters(jsonParameters);
		return jsonParameters.getJsonObject().toString();
	}
	
	/**
	 * The raw string is stored before parsing. Only a JSON object is converted to a map and handed
	 * to the subclass, so an array or primitive is stored but not applied. Malformed text makes
	 * the Gson parser throw after the string is already stored.
	 */
	public void setAdditionalTypeData(String additionalTypeData) {
		this.additionalTypeData = additionalTypeData;
		JsonElement jsonElement = new JsonParser().parse(additionalTypeData);
		if(jsonElement.isJsonObject()) {
			Map<String, Object> convertedMap = JsonUtil.transferJsonObjectToMap(jsonElement.getAsJsonObject());
			MapDonor mapDonor = new MapDonor(convertedMap);
			extractAdditionalParameters(mapDonor);
		}
	}
	
	/**
	 * Subclass hooks. They run after the shared fields in save, load and clear, and the first two
	 * also back the JSON string accessors.
	 */
	protected abstract void addAdditionalParameters(ParameterAcceptor output);
	
	protected abstract void extractAdditionalParameters(ParameterDonor input);
	
	protected abstract void cleanAdditionalParameters(ParameterAcceptor output);

	public boolean isDefaultFilterViewEnabled() {
		return defaultFilterViewEnabled;
	}

	public void setDefaultFilterViewEnabled(boolean defaultFilterViewEnabled) {
		this.defaultFilterViewEnabled = defaultFilterViewEnabled;
	}

	public boolean isSearchEnabled() {
		return searchEnabled;
	}

	public void setSearchEnabled(boolean searchEnabled) {
		this.searchEnabled = searchEnabled;
	}

	public int getViewWeight() {
		return viewWeight;
	}

	public void setViewWeight(int viewWeight) {
		this.viewWeight = viewWeight;
	}
	
	@Override
	public void saveToAcceptor(ParameterAcceptor output) {
		// The value type is written so that createParameter(ParameterDonor) can choose the
		// subclass when this data is read back.
		output.addParameter(PARAM_TYPE_VALUE_TYPE, getValueType());
		output.addParameter(PARAM_TYPE_KEY, getKey());
		output.addParameter(PARAM_TYPE_NAME, getName());
		output.addParameter(PARAM_TYPE_DESCRIPTION, getDescription());
		output.addParameter(PARAM_TYPE_VIEW_WEIGHT, getViewWeight());
		output.addParameter(PARAM_TYPE_FILTER_ENABLED, isDefaultFilterViewEnabled());
		output.addParameter(PARAM_TYPE_SEARCH_ENABLED, isSearchEnabled());
		output.addParameter(PARAM_TYPE_PARAM_ENABLED, isEnabled());
		addAdditionalParameters(output);
	}

	@Override
	public void loadFromDonor(ParameterDonor input) {
		setKey(ObjectUtils.stringValue(input.get(PARAM_TYPE_KEY)));
		setName(ObjectUtils.stringValue(input.get(PARAM_TYPE_NAME)));
		setDescription(ObjectUtils.stringValue(input.get(PARAM_TYPE_DESCRIPTION)));
		// The number goes through intValue while the same entry is also kept as text, so validate
		// can check its format later.
		setViewWeight(ObjectUtils.intValue(input.get(PARAM_TYPE_VIEW_WEIGHT)));
		viewWeightRaw = ObjectUtils.stringValue(input.get(PARAM_TYPE_VIEW_WEIGHT));
		// All three flags use true as their fallback when the donor lacks them.
		setDefaultFilterViewEnabled(ObjectUtils.booleanValue(input.get(PARAM_TYPE_FILTER_ENABLED), true));
		setSearchEnabled(ObjectUtils.booleanValue(input.get(PARAM_TYPE_SEARCH_ENABLED), true));
		setEnabled(ObjectUtils.booleanValue(input.get(PARAM_TYPE_PARAM_ENABLED), true));
		extractAdditionalParameters(input);
	}

	@Override
	public void clear(ParameterAcceptor output) {
		output.removeParameter(PARAM_TYPE_KEY);
		output.removeParameter(PARAM_TYPE_NAME);
		output.removeParameter(PARAM_TYPE_DESCRIPTION);
		output.removeParameter(PARAM_TYPE_VIEW_WEIGHT);
		output.removeParameter(PARAM_TYPE_FILTER_ENABLED);
		output.removeParameter(PARAM_TYPE_SEARCH_ENABLED);
		output.removeParameter(PARAM_TYPE_PARAM_ENABLED);
		cleanAdditionalParameters(output);
	}
	
	public abstract void validateAdditionalData(I18nResolver i18n, ErrorHolder errorHolder);
	
	/**
	 * Checks run in order and do not stop at the first error, so one key can collect both the
	 * uniqueness message and the format message. viewWeightRaw is set only by loadFromDonor, so a
	 * weight given only through setViewWeight is still reported as blank here.
	 */
	public void validate(I18nResolver i18n, ErrorHolder errorHolder, ConfigurationItemType configurationItemType) {
		//global validation
		if(StringUtils.isBlank(key)) {
			errorHolder.addError(PARAM_TYPE_KEY, i18n.getText("com.evvelia.atlas.page.configuration.parameter.key.error.blank"));
		} else {
			// Any entry already holding this key in the given item type counts as a clash. Passing
			// null skips this check.
			if(configurationItemType != null && configurationItemType.getParameterTypeByKey(key) != null) {
				errorHolder.addError(PARAM_TYPE_KEY, i18n.getText("com.evvelia.atlas.page.configuration.parameter.key.error.unique"));
			}
			// Allows only ASCII letters, digits and underscore, at least one character: "my_key"
			// passes and "my-key" fails.
			if(!key.matches("[A-Za-z0-9_]+")) {
				errorHolder.addError(PARAM_TYPE_KEY, i18n.getText("com.evvelia.atlas.page.configuration.parameter.key.error.alphanumeric"));
			}
		}
		if(StringUtils.isBlank(name)) {
			errorHolder.addError(PARAM_TYPE_NAME, i18n.getText("com.evvelia.atlas.page.configuration.parameter.name.error.blank"));
		}
		if(StringUtils.isBlank(viewWeightRaw)) {
			errorHolder.addError(PARAM_TYPE_VIEW_WEIGHT, i18n.getText("com.evvelia.atlas.page.configuration.parameter.viewweight.error.blank"));
		} else {
			try {
				// Parsed only to check the format: "12" passes, while "12a" or "1.5" adds the
				// format error.
				Integer.parseInt(viewWeightRaw);
			} catch(Exception e) {
				errorHolder.addError(PARAM_TYPE_VIEW_WEIGHT, i18n.getText("com.evvelia.atlas.page.configuration.parameter.viewweight.error.format"));
			}
		}
		//local validation
		validateAdditionalData(i18n, errorHolder);
	}
	
	/**
	 * Two types are equal when their keys match, whatever their subclass or other fields. hashCode
	 * uses the same key so the two stay consistent.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj == null || !(obj instanceof ParameterType)) {
			return false;
		}
		return key.equals(((ParameterType)obj).getKey());
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return "ParameterType [key=" + key + ", name=" + name + ", description=" + description + 
				", valueType=" + valueType + ", additionalTypeData=" + additionalTypeData + 
				", defaultFilterViewEnabled=" + defaultFilterViewEnabled + ", searchEnabled=" + searchEnabled + "]";
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
