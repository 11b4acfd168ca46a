package com.evvelia.atlas.common.model.core.schema;

import com.atlassian.sal.api.message.I18nResolver;
import com.evvelia.atlas.common.model.serialization.ErrorHolder;
import com.evvelia.atlas.common.model.serialization.ParameterAcceptor;
import com.evvelia.atlas.common.model.serialization.ParameterDonor;
import com.evvelia.atlas.common.util.ObjectUtils;

import java.nio.charset.Charset;

import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.StringUtils;

/**
 * A parameter that points at an item of another type. The query lists the referenced item's id at
 * idIndex and the text to show for it in the next column, e.g. "view_rack_v1.rack_pk,
 * view_rack_v1.name".
 */
public class ReferenceParameterType extends ParameterType {

    public static final String TOKEN_CONFIGURATION_ITEM_KEY = "configurationItemKey";
    public static final String TOKEN_ID_INDEX = "idIndex";

    private String configurationItemKey;
    private int idIndex;
    /**
     * Raw text of the index, so validation can tell blank input from malformed input.
     */
    private String idIndexRaw;

    public ReferenceParameterType() {
        super(ParameterValueType.REFERENCE);
    }

    public String getConfigurationItemKey() {
        return configurationItemKey;
    }

    public void setConfigurationItemKey(String configurationItemKey) {
        this.configurationItemKey = configurationItemKey;
    }

    public int getIdIndex() {
        return idIndex;
    }

    public void setIdIndex(int idIndex) {
        this.idIndex = idIndex;
        this.idIndexRaw = Integer.toString(idIndex);
    }

    /**
     * The text of the column after the id, with the same UTF-8 repair as simple values. Null when
     * the row has no such column.
     */
    public String renderCsvRow(CSVRecord record) {
        if (idIndex + 1 >= record.size()) {
            return null;
        }
        return new String(record.get(idIndex + 1).getBytes(Charset.forName("ISO-8859-1")), Charset.forName("UTF-8"));
    }

    @Override
    protected void addAdditionalParameters(ParameterAcceptor output) {
        output.addParameter(TOKEN_CONFIGURATION_ITEM_KEY, configurationItemKey);
        output.addParameter(TOKEN_ID_INDEX, idIndex);
    }

    @Override
    protected void extractAdditionalParameters(ParameterDonor input) {
        configurationItemKey = ObjectUtils.stringValue(input.get(TOKEN_CONFIGURATION_ITEM_KEY));
        idIndex = ObjectUtils.intValue(input.get(TOKEN_ID_INDEX));
        idIndexRaw = ObjectUtils.stringValue(input.get(TOKEN_ID_INDEX));
    }

    @Override
    protected void cleanAdditionalParameters(ParameterAcceptor output) {
        output.removeParameter(TOKEN_CONFIGURATION_ITEM_KEY);
        output.removeParameter(TOKEN_ID_INDEX);
    }

    /**
     * Adds at most one error per field: a blank key; a blank, malformed or negative index.
     */
    @Override
    public void validateAdditionalData(I18nResolver i18n, ErrorHolder errorHolder) {
        if (StringUtils.isBlank(configurationItemKey)) {
            errorHolder.addError(TOKEN_CONFIGURATION_ITEM_KEY,
                    i18n.getText("com.evvelia.atlas.page.configuration.parameter.references.confitemkey.error.blank"));
        }
        if (StringUtils.isBlank(idIndexRaw)) {
            errorHolder.addError(TOKEN_ID_INDEX,
                    i18n.getText("com.evvelia.atlas.page.configuration.parameter.references.idindex.error.blank"));
        } else {
            try {
                if (Integer.parseInt(idIndexRaw) < 0) {
                    errorHolder.addError(TOKEN_ID_INDEX,
                            i18n.getText("com.evvelia.atlas.page.configuration.parameter.references.idindex.error.negative"));
                }
            } catch (NumberFormatException e) {
                errorHolder.addError(TOKEN_ID_INDEX,
                        i18n.getText("com.evvelia.atlas.page.configuration.parameter.references.idindex.error.format"));
            }
        }
    }
}
