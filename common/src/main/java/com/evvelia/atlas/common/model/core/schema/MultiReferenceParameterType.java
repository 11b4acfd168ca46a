/*
 * Describes a parameter type whose extra settings are a configuration item key and a non-negative
 * remote id reference index. The base class calls its hooks to write, read, remove and validate
 * these two settings. The index is kept both as an int and as its source text, so validation can
 * check the text.
 */
package com.evvelia.atlas.common.model.core.schema;

import com.atlassian.sal.api.message.I18nResolver;
import com.evvelia.atlas.common.model.serialization.ErrorHolder;
import com.evvelia.atlas.common.model.serialization.ParameterAcceptor;
import com.evvelia.atlas.common.model.serialization.ParameterDonor;
import com.evvelia.atlas.common.util.ObjectUtils;

import org.apache.commons.lang.StringUtils;

public class MultiReferenceParameterType extends ParameterType {

	// Constants
	public String TOKEN_CONFIGURATION_ITEM_KEY = "configurationItemKey";
	public String TOKEN_REMOTE_ID_REFERENCE_INDEX = "remoteIdReferenceIndex";

	// Properties
	private String configurationItemKey;
	private int remoteIdReferenceIndex;
	/**
	 * Source text of the index, which validation checks instead of the int; extraction and the
	 * setter both keep it in step with the int.
	 */
	private String remoteIdReferenceIndexRaw;

	public MultiReferenceParameterType() {
		// The value type passed up is null, so getValueType returns null for this class.
		super(null);
	}

	@Override
	protected void addAdditionalParameters(final ParameterAcceptor output) {
		output.addParameter(TOKEN_CONFIGURATION_ITEM_KEY, configurationItemKey);
		output.addParameter(TOKEN_REMOTE_ID_REFERENCE_INDEX, remoteIdReferenceIndex);
	}

	@Override
	protected void extractAdditionalParameters(final ParameterDonor input) {
		configurationItemKey = ObjectUtils.stringValue(input.get(TOKEN_CONFIGURATION_ITEM_KEY));
		// Both fields read the same donor entry, so the raw text is still there for validation
		// when it does not parse to an int.
		remoteIdReferenceIndex = ObjectUtils.intValue(input.get(TOKEN_REMOTE_ID_REFERENCE_INDEX));
		remoteIdReferenceIndexRaw = ObjectUtils.stringValue(input.get(TOKEN_REMOTE_ID_REFERENCE_INDEX));
	}

	@Override
	protected void cleanAdditionalParameters(final ParameterAcceptor output) {
		output.removeParameter(TOKEN_CONFIGURATION_ITEM_KEY);
		output.removeParameter(TOKEN_REMOTE_ID_REFERENCE_INDEX);
	}

	public String getConfigurationItemKey() {
		return configurationItemKey;
	}

	public void setConfigurationItemKey(String configurationItemKey) {
		this.configurationItemKey = configurationItemKey;
	}

	public int getRemoteIdReferenceIndex() {
		return remoteIdReferenceIndex;
	}

	public void setRemoteIdReferenceIndex(int remoteIdReferenceIndex) {
		this.remoteIdReferenceIndex = remoteIdReferenceIndex;
		// Writing the raw form too lets an index set from code pass the blank and format checks.
		this.remoteIdReferenceIndexRaw = String.valueOf(remoteIdReferenceIndex);
	}

	@Override
	public void validateAdditionalData(final I18nResolver i18n, final ErrorHolder errorHolder) {
		// Configuration item key
		if (StringUtils.isBlank(configurationItemKey)) {
			errorHolder
					.addError(TOKEN_CONFIGURATION_ITEM_KEY,
							i18n.getText("com.evvelia.atlas.page.configuration.parameter.references.confitemkey.error.blank"));
		}

		// Remote index
		if (StringUtils.isBlank(remoteIdReferenceIndexRaw)) {
			errorHolder.addError(TOKEN_REMOTE_ID_REFERENCE_INDEX,
					i18n.getText("com.evvelia.atlas.page.configuration.parameter.multireference.remoteindex.error.blank"));
		} else {
			// Parsing the raw text, not the stored int, decides the format error: " 5" is not
			// blank, but parseInt rejects the space, so the format message is added and the
			// negative check is skipped.
			try {
				Integer.parseInt(remoteIdReferenceIndexRaw);
				if (remoteIdReferenceIndex < 0) {
					errorHolder.addError(TOKEN_REMOTE_ID_REFERENCE_INDEX,
							i18n.getText("com.evvelia.atlas.page.configuration.parameter.multireference.remoteindex.error.negative"));
				}
			} catch (final Exception e) {
				errorHolder
						.addError(TOKEN_REMOTE_ID_REFERENCE_INDEX,
								i18n.getText("com.evvelia.atlas.page.configuration.parameter.multireference.remoteindex.error.format"));

			}
		}
	}

}
