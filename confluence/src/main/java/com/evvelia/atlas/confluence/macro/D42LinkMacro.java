/*
 * Renders a body-less Confluence block macro that shows a link to one object through the link.vm
 * Velocity template. parseParameters builds an ObjectInput from either d42Value or a type, id and
 * name, and renderBody puts only a helper built from that input into the Velocity context. Unlike
 * the detail macro, it reads no plugin settings.
 */
package com.evvelia.atlas.confluence.macro;

import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42SettingsManager;
import com.evvelia.atlas.common.util.D42Exception;
import com.evvelia.atlas.confluence.macro.input.ObjectInput;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class D42LinkMacro extends D42Macro<ObjectInput> {

    private static final String DEFAULT_OBJECT = "Device";

    public D42LinkMacro(D42SettingsManager d42SettingsManager, D42DataManager d42DataManager, SpaceManager spaceManager, I18nResolver i18n, PluginSettingsFactory pluginSettingsFactory) {
        // The settings factory is only handed to D42Macro; no copy is kept here because renderBody
        // reads no settings.
        super(d42SettingsManager, d42DataManager, spaceManager, i18n, pluginSettingsFactory);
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
        return "/com/evvelia/atlas/confluence/templates/macro/link.vm";
    }

    @Override
    protected ObjectInput parseParameters(Map<String, String> parameters, long firstLevelId) {
        String objectType = parameters.get("objectType");
        String objectId = parameters.get("objectId");
        String objectName = parameters.get("objectName");
        String d42Value = parameters.get("d42Value");

        // A non-blank d42Value takes precedence, and the other three parameters are dropped.
        if (StringUtils.isNotBlank(d42Value)) {
            return new ObjectInput(d42Value, firstLevelId);
        }

        // A blank objectType defaults to "Device", so {objectId: "7"} yields type "Device", id "7"
        // and a null name.
        return new ObjectInput(StringUtils.isBlank(objectType) ? DEFAULT_OBJECT : objectType, objectId, objectName, firstLevelId);
    }

    @Override
    protected void renderBody(ObjectInput input, Map<String, Object> velocityContext) throws D42Exception {
        velocityContext.put("helper", input.getHelper(input.getFirstLevelId(), input.getSecondLevelId(), this.d42DataManager, this.d42SettingsManager, this.i18n));
    }

}
