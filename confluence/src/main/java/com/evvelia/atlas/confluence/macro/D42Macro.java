/*
 * Base for Confluence macros that render data from a D42 connection. execute first checks that a
 * configured connection exists, and if not renders the settings-error template. It then applies
 * the space restriction stored by RestrictSpaceAction and resolves the page's space to an id. Next
 * it calls the subclass hooks in a fixed order: parseParameters, then renderBody filling the
 * shared Velocity context, then rendering the subclass template. Any exception on that path is
 * logged and shown through the common error template instead of failing the page.
 */
package com.evvelia.atlas.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.manager.D42SettingsManager;
import com.evvelia.atlas.common.model.D42ConnectionInfo;
import com.evvelia.atlas.common.util.D42Exception;
import com.evvelia.atlas.confluence.actions.RestrictSpaceAction;
import com.evvelia.atlas.confluence.macro.input.AbstractInput;

import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;

abstract class D42Macro<T extends AbstractInput> implements Macro {
    protected static final String D42_ACCORDION_SWITCH_PROPERTY_KEY = "com.evvelia.atlas.customfield.accordion.switch";
    protected static final String D42_CF_TEXT_SIZE_PROPERTY_KEY = "com.evvelia.atlas.customfield.text.size";

    private static final Logger log = Logger.getLogger(D42Macro.class);

    private static final String COMMON_ERROR_TEMPLATE = "/com/evvelia/atlas/confluence/templates/macro/common-error.vm";
    private static final String SETTINGS_ERROR_TEMPLATE = "/com/evvelia/atlas/confluence/templates/macro/settings-error.vm";
    protected final D42SettingsManager d42SettingsManager;
    protected final D42DataManager d42DataManager;
    private final SpaceManager spaceManager;
    protected final I18nResolver i18n;
    private final PluginSettingsFactory pluginSettingsFactory;

    public D42Macro(D42SettingsManager d42SettingsManager,
                    D42DataManager d42DataManager,
                    SpaceManager spaceManager,
                    I18nResolver i18n,
                    PluginSettingsFactory pluginSettingsFactory) {
        this.d42SettingsManager = d42SettingsManager;
        this.d42DataManager = d42DataManager;
        this.spaceManager = spaceManager;
        this.i18n = i18n;
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    @RequiresFormat(value = Format.Storage)
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        D42ConnectionInfo d42ConnectionInfo = d42SettingsManager.getConnectionInfo();

        // One context serves every template path; "error" is added only on the failure path.
        Map<String, Object> velocityContext = MacroUtils.defaultVelocityContext();
        final PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();

        // A missing or unconfigured connection skips the restriction and the subclass entirely.
        if (d42ConnectionInfo != null && d42ConnectionInfo.isConfigured()) {
            String allowed = (String) pluginSettings.get(RestrictSpaceAction.D42_RESTRICTED_SPACES_PROPERTY_KEY);
            String enable = (String) pluginSettings.get(RestrictSpaceAction.D42_RESTRICTED_SPACES_ENABLE_PROPERTY_KEY);
            // The restriction applies only when both settings exist and enable is exactly "on",
            // the lowercase value RestrictSpaceAction stores.
            if (allowed != null && enable != null && enable.equals("on")) {
                // Exact, case-sensitive key match: with "DEV,OPS" stored, a page in HR renders as
                // an empty string. A null space key is never in the list, so it is also hidden.
                if (!Arrays.asList(allowed.split(",")).contains(conversionContext.getSpaceKey())) {
                    return "";
                }
            }

            String spaceKey = conversionContext.getSpaceKey();

            // Stays 0 when the context has no space key or the key names no space.
            long firstLevelId = 0;
            if (spaceKey != null) {
                Space space = spaceManager.getSpace(spaceKey);
                if (space != null) {
                    firstLevelId = space.getId();
                }
            }

            try {
                // Exceptions from parsing, such as IllegalArgumentException for bad filters, are
                // caught below just like rendering failures.
                T input = parseParameters(parameters, firstLevelId);
                renderBody(input, velocityContext);

                return VelocityUtils.getRenderedTemplate(getTemplatePath(), velocityContext);
            } catch (Exception ex) {
                log.error("Error to render Device42 macro", ex);

                // The message can be null when the exception carries none.
                velocityContext.put("error", ex.getMessage());
                return VelocityUtils.getRenderedTemplate(COMMON_ERROR_TEMPLATE, velocityContext);
            }
        } else {
            return VelocityUtils.getRenderedTemplate(SETTINGS_ERROR_TEMPLATE, velocityContext);
        }
    }

    /**
     * Classpath location of the Velocity template rendered after renderBody succeeds.
     */
    protected abstract String getTemplatePath();

    /**
     * Receives the raw macro parameters and the space id resolved in execute; it may throw to
     * report bad input.
     */
    protected abstract T parseParameters(Map<String, String> parameters, long firstLevelId);

    /**
     * Expected to put whatever the template needs into velocityContext.
     */
    protected abstract void renderBody(T input, Map<String, Object> velocityContext) throws D42Exception;
}
