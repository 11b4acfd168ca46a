/*
 * Carries a macro's object selection and turns it into a D42DataHelper. The selection is either
 * one raw value, or an object type with an id or a name. getHelper builds the helper with the
 * filter ids it is given, not those stored here. It then uses the first non-blank form in priority
 * order: raw value, then type with id, then type with a name resolved to a storage id.
 */
package com.evvelia.atlas.confluence.macro.input;

import com.atlassian.sal.api.message.I18nResolver;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42SettingsManager;
import com.evvelia.atlas.common.model.D42DataHelper;
import com.evvelia.atlas.common.model.core.ConfigurationItem;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.model.core.schema.ParameterType;
import com.evvelia.atlas.common.util.D42Exception;

import org.apache.commons.lang.StringUtils;

public class ObjectInput extends AbstractInput {
    /**
     * Parameter key looked up on the resolved type when only a name is given; if the type lacks
     * it, the helper gets no value.
     */
    private static final String NAME_PARAMETER_KEY = "view_device_v1_name";
    private String d42Value;
    private String objectType;
    private String objectId;
    private String objectName;

    public ObjectInput(String objectType, String objectId, String objectName, long firstLevelId) {
        super(firstLevelId, 0L);
        this.objectType = objectType;
        this.objectId = objectId;
        this.objectName = objectName;
    }

    /**
     * Raw-value form: type, id and name stay null, so getHelper takes its first branch whenever
     * this value is non-blank.
     */
    public ObjectInput(String d42Value, long firstLevelId) {
        super(firstLevelId, 0L);
        this.d42Value = d42Value;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getD42Value() {
        return d42Value;
    }

    public D42DataHelper getHelper(long firstLevelId, long secondLevelId, D42DataManager d42DataManager, D42SettingsManager d42SettingsManager,
                                   final I18nResolver i18n) throws D42Exception {
        D42DataHelper.D42DataHelperBuilder dataHelperBuilder = D42DataHelper.create(d42DataManager, d42SettingsManager, i18n)
                .filterInfo(firstLevelId, secondLevelId);
        // A non-blank raw value wins even when type, id or name are also set.
        if (StringUtils.isNotBlank(d42Value)) {
            dataHelperBuilder.value(d42Value);
        } else if (StringUtils.isNotBlank(objectType)) {
            // The type is resolved before id or name is checked; only the name branch requires it
            // to be non-null.
            ConfigurationItemType type = d42DataManager.getConfigurationItemTypeByName(objectType);
            // An id takes precedence over a name and is passed on as given.
            if (StringUtils.isNotBlank(objectId)) {
                dataHelperBuilder.value(type, objectId);
            } else if (StringUtils.isNotBlank(objectName) && type != null) {
                ParameterType parameterType = type.getParameterTypeByKey(NAME_PARAMETER_KEY);
                if (parameterType != null) {
                    ConfigurationItem configurationItem = d42DataManager
                            .getOneByParameter(objectName, parameterType, type);
                    if (configurationItem != null) {
                        // The storage id becomes its decimal string, e.g. 1234 becomes "1234", the
                        // same form as an id given directly.
                        dataHelperBuilder.value(type, Long.toString(configurationItem.getStorageId()));
                    }
                }
            }
        }
        // If no branch set a value (all inputs blank, or the name matched nothing), the helper is
        // built with only the filter ids.
        return dataHelperBuilder.build();
    }

    /**
     * Omits d42Value and the ids, so a raw-value input prints all three fields as null.
     */
    @Override
    public String toString() {
        return "ObjectInput [objectType=" + objectType + ", objectId=" + objectId + ", objectName=" + objectName + "]";
    }
}
