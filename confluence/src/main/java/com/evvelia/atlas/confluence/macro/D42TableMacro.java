/*
 * Table macro with no body that renders block output from one of two parameter sets. When both
 * d42SecondLevelId and d42Type are present, it builds the input from the type key and the two ids.
 * Otherwise it reads an object type and up to two filter name/value pairs. Filters are allowed
 * only with the Device type and only with names from a fixed list. renderBody looks up the item
 * type by key or by name and exposes a built D42DataHelper to the template as "helper".
 */
package com.evvelia.atlas.confluence.macro;

import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42SettingsManager;
import com.evvelia.atlas.common.model.D42DataHelper;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.util.D42Exception;
import com.evvelia.atlas.confluence.macro.input.TableInput;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class D42TableMacro extends D42Macro<TableInput> {
    /**
     * Used when objectType is blank, and the only type for which filters are accepted.
     */
    private static final String DEFAULT_OBJECT = "Device";

    /**
     * Exact, case-sensitive names allowed in filterParam1 and filterParam2.
     */
    private static final List<String> ALLOWED_FILTERS = Arrays.asList("type", "service_level", "in_service",
            "rack", "room", "building");

    public D42TableMacro(D42SettingsManager d42SettingsManager,
                         D42DataManager d42DataManager,
                         SpaceManager spaceManager,
                         I18nResolver i18n,
                         PluginSettingsFactory pluginSettingsFactory) {
        super(d42SettingsManager, d42DataManager, spaceManager, i18n, pluginSettingsFactory);
    }

    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    @Override
    protected String getTemplatePath() {
        return "/com/evvelia/atlas/confluence/templates/macro/table.vm";
    }

    @Override
    protected TableInput parseParameters(Map<String, String> parameters, long firstLevelId) {
        String secondLevelIdString = parameters.get("d42SecondLevelId");
        String d42Type = parameters.get("d42Type");
        // Both values must be non-blank for this mode; if only one is set, parsing falls through
        // to the filter mode.
        if (StringUtils.isNotBlank(secondLevelIdString) && StringUtils.isNotBlank(d42Type)) {
           long secondLevelId = 0;
            // An unparseable id such as "abc" leaves secondLevelId at 0, while "12" gives 12.
            try {
                secondLevelId = Long.parseLong(secondLevelIdString);
            } catch (Exception ignore) {
            }

            return new TableInput(d42Type, firstLevelId, secondLevelId);
        } else {
            String objectType = parameters.get("objectType");

            String filterParam1 = parameters.get("filterParam1");
            String filterParamValue1 = parameters.get("filterParamValue1");
            String filterParam2 = parameters.get("filterParam2");
            String filterParamValue2 = parameters.get("filterParamValue2");

            // Blank objectType passes because it becomes Device; objectType "Rack" with
            // filterParam1 "room" throws, and so does "device" in lowercase.
            if ((StringUtils.isNotBlank(filterParam1) || StringUtils.isNotBlank(filterParam2)) && StringUtils.isNotBlank(objectType)
                    && !objectType.equals(DEFAULT_OBJECT)) {
                throw new IllegalArgumentException("Search supported for Devices only!");
            }

            // For example "rack" passes but "Rack" throws; the message lists the allowed names.
            if (StringUtils.isNotBlank(filterParam1) && !ALLOWED_FILTERS.contains(filterParam1)) {
                throw new IllegalArgumentException("Filter 1 can contain only: " + StringUtils.join(ALLOWED_FILTERS, ",") + ".");
            }

            if (StringUtils.isNotBlank(filterParam2) && !ALLOWED_FILTERS.contains(filterParam2)) {
                throw new IllegalArgumentException("Filter 2 can contain only: " + StringUtils.join(ALLOWED_FILTERS, ",") + ".");
            }

            // Filter values are passed through unchecked, and this constructor takes no
            // second-level id.
            return new TableInput(StringUtils.isBlank(objectType) ? DEFAULT_OBJECT : objectType,
                    filterParam1, filterParamValue1, filterParam2, filterParamValue2, firstLevelId);
        }
    }

    @Override
    protected void renderBody(TableInput input, Map<String, Object> velocityContext) throws D42Exception {
        // Both ids from the input narrow the helper's data.
        D42DataHelper.D42DataHelperBuilder dataHelperBuilder = D42DataHelper.create(d42DataManager, d42SettingsManager, i18n)
                .filterInfo(input.getFirstLevelId(), input.getSecondLevelId());

        ConfigurationItemType type;
        // A non-blank d42Type selects lookup by key; otherwise the object type is looked up by
        // name.
        if (StringUtils.isNotBlank(input.getD42Type())) {
            type = d42DataManager.getConfigurationItemTypeByKey(input.getD42Type());
        } else {
            type = d42DataManager.getConfigurationItemTypeByName(input.getObjectType());
        }
        dataHelperBuilder.value(type);

        D42DataHelper dataHelper = dataHelperBuilder.build();
        // The built helper is exposed to the template under the name "helper".
        velocityContext.put("helper", dataHelper);
    }
}
