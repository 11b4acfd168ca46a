/*
 * Base for parameter type definitions, which move to and from flat key-value stores and are
 * checked before use. createParameter reads the stored valueType to pick a subclass and then fills
 * it through loadFromDonor. saveToAcceptor writes valueType with the other base keys, so a saved
 * parameter can be rebuilt the same way. Each read, write and removal calls a subclass hook after
 * the base keys, so subclass settings share the store with them, while getAdditionalTypeData and
 * setAdditionalTypeData carry those settings alone as a JSON object. validate checks the base
 * fields and then hands over to validateAdditionalData.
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

	// Constants
	public static final String PARAM_TYPE_KEY = "key";
	public static final String PARAM_TYPE_NAME = "name";
	public static final String PARAM_TYPE_DESCRIPTION = "description";
	public static final String PARAM_TYPE_VALUE_TYPE = "valueType";
	public static final String PARAM_TYPE_VIEW_WEIGHT = "viewWeight";
	public static final String PARAM_TYPE_FILTER_ENABLED = "filterEnabled";
	public static final String PARAM_TYPE_SEARCH_ENABLED = "searchEnabled";
	public static final String PARAM_TYPE_PARAM_ENABLED = "paramEnabled";
	public static final String PARAM_TYPE_ADDITIONAL_DATA = "additionalData";

	/**
	 * ParameterValueType
	 */
	public enum ParameterValueType {
		/**
		 * Each constant carries the i18n key of its display label.
		 */
		SIMPLE("com.evvelia.atlas.page.configuration.parameter.valuetype.simple.label"), REFERENCE("com.evvelia.atlas.page.configuration.parameter.valuetype.reference.label");

		private final String i18nKey;

		private ParameterValueType(final String i18nKey) {
			this.i18nKey = i18nKey;
		}

		public String getI18nKey() {
			return i18nKey;
		}
	}

	// Properties
	private String key;
	private String name;
	private String description;
	private boolean enabled;
	protected final ParameterValueType valueType;
	private int viewWeight;
	/**
	 * Text form of viewWeight, checked by validate; setViewWeight keeps it in step, and
	 * loadFromDonor replaces it with the donor's own text.
	 */
	private String viewWeightRaw;

	// Additional type data (Raw JSON)
	protected String additionalTypeData;

	// Property flags
	private boolean defaultFilterViewEnabled;
	private boolean searchEnabled;

	/**
	 * Create serialized from json tags
	 */
	public static ParameterType createParameter(final ParameterDonor parameterDonor) {
		// SIMPLE is passed as the fallback value type for the donor entry.
		final ParameterValueType parameterValueType = ObjectUtils.enumValue(parameterDonor.get(PARAM_TYPE_VALUE_TYPE),
				ParameterValueType.class, ParameterValueType.SIMPLE);
		final ParameterType parameterType = createParameter(parameterValueType);
		parameterType.loadFromDonor(parameterDonor);
		return parameterType;
	}

	/**
	 * Create empty
	 */
	public static ParameterType createParameter(final ParameterValueType parameterValueType) {
		ParameterType parameterType = null;
		// Only SIMPLE and REFERENCE map to a subclass; a null argument makes the enum switch throw
		// NullPointerException.
		switch (parameterValueType) {
		case SIMPLE:
			parameterType = new SimpleParameterType();
			break;
		case REFERENCE:
			parameterType = new ReferenceParameterType();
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

	public String getAdditionalTypeData() {
		// Rebuilt from the subclass's current fields through addAdditionalParameters, so it
		// reflects setters called after setAdditionalTypeData rather than the stored string.
		final JsonParameters jsonParameters = new JsonParameters();
		addAdditionalParameters(jsonParameters);
		return jsonParameters.getJsonObject().toString();
	}

	public void setAdditionalTypeData(final String additionalTypeData) {
		this.additionalTypeData = additionalTypeData;

		final JsonParser jsonParser = new JsonParser();
		// Gson throws JsonSyntaxException on malformed text; a valid array or primitive is kept in
		// the field but sets no subclass fields, because only an object is converted to a map and
		// extracted.
		final JsonElement element = jsonParser.parse(additionalTypeData);
		if (element.isJsonObject()) {
			Map<String, Object> convertedMap = JsonUtil.transferJsonObjectToMap(element.getAsJsonObject());
			final MapDonor mapDonor = new MapDonor(convertedMap);
			extractAdditionalParameters(mapDonor);
		}
	}

	protected abstract void addAdditionalParameters(ParameterAcceptor output);

	protected abstract void extractAdditionalParameters(final ParameterDonor input);

	protected abstract void cleanAdditionalParameters(final ParameterAcceptor output);

	public boolean isDefaultFilterViewEnabled() {
		return defaultFilterViewEnabled;
	}

	public void setDefaultFilterViewEnabled(final boolean defaultFilterViewEnabled) {
		this.defaultFilterViewEnabled = defaultFilterViewEnabled;
	}

	public boolean isSearchEnabled() {
		return searchEnabled;
	}

	public void setSearchEnabled(final boolean searchEnabled) {
		this.searchEnabled = searchEnabled;
	}

	public int getViewWeight() {
		return viewWeight;
	}

	public void setViewWeight(int viewWeight) {
		this.viewWeight = viewWeight;
		this.viewWeightRaw = String.valueOf(viewWeight);
	}

	@Override
	public void saveToAcceptor(final ParameterAcceptor output) {
		// valueType goes first, so createParameter can choose the subclass when this output is
		// read back.
		output.addParameter(PARAM_TYPE_VALUE_TYPE, getValueType());
		output.addParameter(PARAM_TYPE_KEY, getKey());
		output.addParameter(PARAM_TYPE_NAME, getName());
		output.addParameter(PARAM_TYPE_DESCRIPTION, getDescription());
		output.addParameter(PARAM_TYPE_VIEW_WEIGHT, getViewWeight());
		output.addParameter(PARAM_TYPE_FILTER_ENABLED, isDefaultFilterViewEnabled());
		output.addParameter(PARAM_TYPE_SEARCH_ENABLED, isSearchEnabled());
		output.addParameter(PARAM_TYPE_PARAM_ENABLED, isEnabled());

		// Subclass keys go into the same acceptor, flat beside the base keys, which matches
		// loadFromDonor extracting them from the same donor.
		addAdditionalParameters(output);
	}

	@Override
	public void loadFromDonor(final ParameterDonor input) {
		setKey(ObjectUtils.stringValue(input.get(PARAM_TYPE_KEY)));
		setName(ObjectUtils.stringValue(input.get(PARAM_TYPE_NAME)));
		setDescription(ObjectUtils.stringValue(input.get(PARAM_TYPE_DESCRIPTION)));
		setViewWeight(ObjectUtils.intValue(input.get(PARAM_TYPE_VIEW_WEIGHT)));
		// Raw value kept for validation
		viewWeightRaw = ObjectUtils.stringValue(input.get(PARAM_TYPE_VIEW_WEIGHT));
		// True is passed as the fallback for all three flags, so a store without them gives a
		// parameter that is enabled, filterable and searchable.
		setDefaultFilterViewEnabled(ObjectUtils.booleanValue(input.get(PARAM_TYPE_FILTER_ENABLED), true));
		setSearchEnabled(ObjectUtils.booleanValue(input.get(PARAM_TYPE_SEARCH_ENABLED), true));
		setEnabled(ObjectUtils.booleanValue(input.get(PARAM_TYPE_PARAM_ENABLED), true));

		extractAdditionalParameters(input);
	}

	@Override
	public void clear(final ParameterAcceptor output) {
		// Removes the seven base keys, then the subclass keys through cleanAdditionalParameters.
		output.removeParameter(PARAM_TYPE_KEY);
		output.removeParameter(PARAM_TYPE_NAME);
		output.removeParameter(PARAM_TYPE_DESCRIPTION);
		output.removeParameter(PARAM_TYPE_VIEW_WEIGHT);
		output.removeParameter(PARAM_TYPE_FILTER_ENABLED);
		output.removeParameter(PARAM_TYPE_SEARCH_ENABLED);
		output.removeParameter(PARAM_TYPE_PARAM_ENABLED);

		cleanAdditionalParameters(output);
	}

	public abstract void validateAdditionalData(final I18nResolver i18n, final ErrorHolder errorHolder);

	public void validate(final I18nResolver i18n, final ErrorHolder errorHolder,
			final ConfigurationItemType configurationItemType) {
		// Validate key
		if (StringUtils.isBlank(key)) {
			errorHolder.addError(PARAM_TYPE_KEY,
					i18n.getText("com.evvelia.atlas.page.configuration.parameter.key.error.blank"));
		} else {
			// Check uniqueness of key
			if (configurationItemType != null && configurationItemType.getParameterTypeByKey(key) != null) {
				errorHolder.addError(PARAM_TYPE_KEY,
						i18n.getText("com.evvelia.atlas.page.configuration.parameter.key.error.unique"));
			}

			// Key must contain alpha numeric characters only
			if (!key.matches("[A-Za-z0-9_]+")) {
				errorHolder.addError(PARAM_TYPE_KEY,
						i18n.getText("com.evvelia.atlas.page.configuration.parameter.key.error.alphanumeric"));
			}
		}

		// Validate name
		if (StringUtils.isBlank(name)) {
			errorHolder.addError(PARAM_TYPE_NAME,
					i18n.getText("com.evvelia.atlas.page.configuration.parameter.name.error.blank"));
		}

		// Validate view weight
		if (StringUtils.isBlank(viewWeightRaw)) {
			errorHolder.addError(PARAM_TYPE_VIEW_WEIGHT,
					i18n.getText("com.evvelia.atlas.page.configuration.parameter.viewweight.error.blank"));
		} else {
			try {
				// "12.5" or " 7" throws NumberFormatException here and adds the format error.
				Integer.parseInt(viewWeightRaw);
			} catch (final Exception e) {
				errorHolder.addError(PARAM_TYPE_VIEW_WEIGHT,
						i18n.getText("com.evvelia.atlas.page.configuration.parameter.viewweight.error.format"));
			}
		}

		// Validate additional data
		validateAdditionalData(i18n, errorHolder);
	}

	@Override
	public boolean equals(final Object obj) {
		// Equality and hashCode use only key: a SIMPLE and a REFERENCE parameter with the same key
		// are equal, and two with null keys are equal and hash to 0.
		if (obj != null && obj instanceof ParameterType) {
			return StringUtils.equals(key, ((ParameterType) obj).getKey());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return key != null ? key.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "ParameterType [key=" + key + ", name=" + name + ", description=" + description + ", valueType="
				+ valueType + ", additionalTypeData=" + additionalTypeData + ", defaultFilterViewEnabled="
				+ defaultFilterViewEnabled + ", searchEnabled=" + searchEnabled + "]";
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
