/*
 * Renders a body-less Confluence block macro that shows one object's details through the
 * details.vm Velocity template. parseParameters turns the macro's parameters into an ObjectInput,
 * built either from a single d42Value or from a type, id and name. renderBody then puts a helper
 * built from that ObjectInput into the Velocity context, along with the global accordion switch
 * and text size settings.
 */
package com.evvelia.atlas.confluence.macro;

import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42SettingsManager;
import com.evvelia.atlas.common.util.D42Exception;
import com.evvelia.atlas.confluence.macro.input.ObjectInput;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class D42DetailMacro extends D42Macro<ObjectInput> {

    /**
     * Kept as a field because renderBody reads the global plugin settings on every render.
     */
    private final PluginSettingsFactory pluginSettingsFactory;

    private static final String DEFAULT_OBJECT = "Device";

    public D42DetailMacro(D42SettingsManager d42SettingsManager, D42DataManager d42DataManager, SpaceManager spaceManager, I18nResolver i18n, PluginSettingsFactory pluginSettingsFactory) {
        super(d42SettingsManager, d42DataManager, spaceManager, i18n, pluginSettingsFactory);
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    @Override
    protected String getTemplatePath() {
        return "/com/evvelia/atlas/confluence/templates/macro/details.vm";
    }

    @Override
    protected ObjectInput parseParameters(Map<String, String> parameters, long firstLevelId) {
        String objectType = parameters.get("objectType");
        String objectId = parameters.get("objectId");
        String objectName = parameters.get("objectName");
        String d42Value = parameters.get("d42Value");

        // A non-blank d42Value wins outright and objectType, objectId and objectName are ignored,
        // so {d42Value: "x", objectType: "Rack"} builds ObjectInput("x", firstLevelId).
        if (StringUtils.isNotBlank(d42Value)) {
            return new ObjectInput(d42Value, firstLevelId);
        }

        // A null, empty or whitespace-only objectType falls back to "Device". objectId and
        // objectName are passed through unchecked and may be null.
        return new ObjectInput(StringUtils.isBlank(objectType) ? DEFAULT_OBJECT : objectType, objectId, objectName, firstLevelId);
    }

    @Override
    protected void renderBody(ObjectInput input, Map<String, Object> velocityContext) throws D42Exception {
        // The helper is built from the ids the input itself holds plus the managers and resolver
        // inherited from D42Macro.
        velocityContext.put("helper", input.getHelper(input.getFirstLevelId(), input.getSecondLevelId(), this.d42DataManager, this.d42SettingsManager, this.i18n));

        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        // Both settings are cast to String, so a value stored under either key as another type
        // fails here with a ClassCastException.
        String enableAccordion = (String) pluginSettings.get(D42_ACCORDION_SWITCH_PROPERTY_KEY);

        String textSize = (String) pluginSettings.get(D42_CF_TEXT_SIZE_PROPERTY_KEY);

        velocityContext.put("enableAccordion", enableAccordion);
        velocityContext.put("textSize", textSize);
    }

}
