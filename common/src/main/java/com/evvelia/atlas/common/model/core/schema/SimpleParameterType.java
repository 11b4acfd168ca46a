/*
 * Holds the settings of a parameter whose value is a plain scalar: its SimpleValueType, an
 * optional view format and a collection index. extractAdditionalParameters reads the three
 * settings from a ParameterDonor, and addAdditionalParameters writes them back under the same
 * token keys. cleanAdditionalParameters removes those keys again. The collection index is kept
 * both as an int and as its raw text, so validateAdditionalData can report blank, malformed or
 * negative input separately. renderValue uses the view format only for DATETIME values.
 */
package com.evvelia.atlas.common.model.core.schema;

import com.atlassian.extras.common.log.Logger;
import com.atlassian.sal.api.message.I18nResolver;
import com.evvelia.atlas.common.model.serialization.ErrorHolder;
import com.evvelia.atlas.common.model.serialization.ParameterAcceptor;
import com.evvelia.atlas.common.model.serialization.ParameterDonor;
import com.evvelia.atlas.common.model.serialization.Parameterizable;
import com.evvelia.atlas.common.util.ObjectUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * All parameters which are Java simple types.
 * String, Date, Integer, numeric...
 */
public class SimpleParameterType extends ParameterType implements Parameterizable {
    private static final Logger.Log log = Logger.getInstance(SimpleParameterType.class);
    private SimpleValueType simpleValueType;
    private String viewFormat;
    /**
     * Raw text of the collection index, kept next to the int so validation can tell a blank or
     * non-numeric entry apart from one that converted to a number.
     */
    private String collectionIndexRaw;
    private int collectionIndex;
    /**
     * Each constant carries the i18n key returned by getI18nKey.
     */
    public enum SimpleValueType {
        STRING("com.evvelia.atlas.page.configuration.parameter.simple.type.string"),
        LONGSTRING("com.evvelia.atlas.page.configuration.parameter.simple.type.longstring"),
        INTEGER("com.evvelia.atlas.page.configuration.parameter.simple.type.integer"),
        NUMERIC("com.evvelia.atlas.page.configuration.parameter.simple.type.numeric"),
        DATETIME("com.evvelia.atlas.page.configuration.parameter.simple.type.date")
        ;

        private final String i18nKey;
        private SimpleValueType(String i18nKey) {
            this.i18nKey = i18nKey;
        }

        public String getI18nKey() {
            return i18nKey;
        }
    }

    /**
     * Keys used both when writing to a ParameterAcceptor and when reading from a ParameterDonor,
     * so the two sides must use identical strings.
     */
    public static final String TOKEN_PARAMETER_SIMPLE_VALUE_TYPE = "simpleValueType";
    public static final String TOKEN_PARAMETER_VIEW_FORMAT = "viewFormat";
    public static final String TOKEN_PARAMETER_COLLECTION_INDEX = "collectionIndex";

    public SimpleParameterType() {
        super(ParameterValueType.SIMPLE);
    }

    public SimpleValueType getSimpleValueType() {
        return simpleValueType;
    }

    public void setSimpleValueType(SimpleValueType simpleValueType) {
        this.simpleValueType = simpleValueType;
    }

    public String getViewFormat() {
        return viewFormat;
    }

    public void setParameterViewFormat(String viewFormat) {
        this.viewFormat = viewFormat;
    }

    public int getCollectionIndex() {
        return collectionIndex;
    }

    public void setCollectionIndex(int collectionIndex) {
        this.collectionIndex = collectionIndex;
    }

    /**
     * Returns the value unchanged unless a view format is set and the type is DATETIME; only then
     * is it parsed with viewFormat as a SimpleDateFormat pattern and re-rendered through
     * ObjectUtils.formatDate.
     */
    public String renderValue(String value) {
        if (viewFormat != null) {
            // Requires simpleValueType to be set whenever viewFormat is non-null, because
            // switching on a null enum throws NullPointerException.
            switch (getSimpleValueType()) {
                case STRING:
                case LONGSTRING:
                case INTEGER:
                case NUMERIC:
                    return value;
                case DATETIME:
                    // A new SimpleDateFormat is built on each call. An invalid pattern, a null
                    // value or unparseable text all throw here, are swallowed, and fall out of the
                    // switch to the final return, so "abc" comes back as "abc". DateFormat.parse
                    // reads from the start of the text and may ignore trailing characters.
                    try {
                        DateFormat dateFormat = new SimpleDateFormat(viewFormat);
                        Date date = dateFormat.parse(value);
                        return ObjectUtils.formatDate(date);
                    } catch (Exception e) {
                        // unparseable date, the raw value is returned
                    }
            }
        }
        return value;
    }

    @Override
    public void validateAdditionalData(I18nResolver i18n, ErrorHolder errorHolder) {
        // At most one error is reported per call, under the collectionIndex token: blank, wrongly
        // formatted or negative. Blank covers null, empty and whitespace-only text.
        if (StringUtils.isBlank(collectionIndexRaw)) {
            errorHolder.addError(TOKEN_PARAMETER_COLLECTION_INDEX,
                    i18n.getText("com.evvelia.atlas.page.configuration.parameter.simple.collectionindex.error.blank"));
        } else {
            try {
                // The parsed result is discarded; this call only checks that the raw text is a
                // valid int. Text such as "1.5", "12a" or "3000000000" (beyond int range) throws
                // NumberFormatException, which the catch below turns into the format error.
                Integer.parseInt(collectionIndexRaw);
                if (collectionIndex < 0) {
                    errorHolder.addError(TOKEN_PARAMETER_COLLECTION_INDEX,
                            i18n.getText("com.evvelia.atlas.page.configuration.parameter.simple.collectionindex.error.negative"));
                }
            } catch (Exception e) {
                errorHolder.addError(TOKEN_PARAMETER_COLLECTION_INDEX,
                        i18n.getText("com.evvelia.atlas.page.configuration.parameter.simple.collectionindex.error.format"));
            }
        }
    }

    @Override
    protected void addAdditionalParameters(ParameterAcceptor output) {
        // Stores the enum object itself and leaves conversion to the acceptor; JsonParameters, for
        // example, falls back to toString, which gives the constant name.
        output.addParameter(TOKEN_PARAMETER_SIMPLE_VALUE_TYPE, simpleValueType);
        output.addParameter(TOKEN_PARAMETER_VIEW_FORMAT, viewFormat);
        output.addParameter(TOKEN_PARAMETER_COLLECTION_INDEX, collectionIndex);
    }

    @Override
    protected void extractAdditionalParameters(ParameterDonor input) {
        // STRING is passed to ObjectUtils.enumValue as the default type.
        simpleValueType = ObjectUtils.enumValue(input.get(TOKEN_PARAMETER_SIMPLE_VALUE_TYPE), SimpleValueType.class,
                SimpleValueType.STRING);
        viewFormat = ObjectUtils.stringValue(input.get(TOKEN_PARAMETER_VIEW_FORMAT));
        collectionIndex = ObjectUtils.intValue(input.get(TOKEN_PARAMETER_COLLECTION_INDEX));
        // The same token is read twice: converted to int for use, and as text for
        // validateAdditionalData.
        collectionIndexRaw = ObjectUtils.stringValue(input.get(TOKEN_PARAMETER_COLLECTION_INDEX));
    }

    @Override
    protected void cleanAdditionalParameters(ParameterAcceptor output) {
        // Removes exactly the three keys written by addAdditionalParameters.
        output.removeParameter(TOKEN_PARAMETER_VIEW_FORMAT);
        output.removeParameter(TOKEN_PARAMETER_SIMPLE_VALUE_TYPE);
        output.removeParameter(TOKEN_PARAMETER_COLLECTION_INDEX);
    }
}
