/*
 * Admin action that stores and shows, in global plugin settings, a comma-joined list of space keys
 * and an on/off flag. When act is "save" it writes both values: only keys that name an existing
 * space are kept, and the flag is reduced to "on" or "off". On every call it then reads both
 * values back into selected and enable for the view. D42Macro reads the same two keys to decide
 * whether to render in a given space. Only system or Confluence administrators pass isPermitted.
 */
package com.evvelia.atlas.confluence.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

public class RestrictSpaceAction extends ConfluenceActionSupport {

    private PluginSettingsFactory pluginSettingsFactory;
    private SpaceManager spaceManager;

    private String act;

    private String[] bufferSelected;

    private String[] selected;

    private String enable;

    public static final String D42_RESTRICTED_SPACES_PROPERTY_KEY = "d42_restrict_spaces";

    public static final String D42_RESTRICTED_SPACES_ENABLE_PROPERTY_KEY = "d42_restrict_spaces_enable";

    public void setPluginSettingsFactory(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    public void setSpaceManager(SpaceManager spaceManager) {
        this.spaceManager = spaceManager;
    }

    public void setBufferSelected(String[] bufferSelected) {
        this.bufferSelected = bufferSelected;
    }

    public String[] getSelected() {
        return selected;
    }

    public String getAct() {
        return act;
    }

    public void setAct(String act) {
        // Lowercased here so that execute matches "save" regardless of case.
        this.act = act.toLowerCase();
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String execute() throws Exception {
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        // Any other act, or none, leaves the settings unchanged and only displays them.
        if (act != null && act.equals("save")) {
            pluginSettings.put(D42_RESTRICTED_SPACES_PROPERTY_KEY, arrayToStr(bufferSelected));
            pluginSettings.put(D42_RESTRICTED_SPACES_ENABLE_PROPERTY_KEY, checkEnable(enable));
        }
        // Read back after saving so the view shows what was actually stored; with nothing stored,
        // selected is an empty array.
        selected = strToArray((String) pluginSettings.get(D42_RESTRICTED_SPACES_PROPERTY_KEY));
        enable = checkEnable((String) pluginSettings.get(D42_RESTRICTED_SPACES_ENABLE_PROPERTY_KEY));
        return INPUT;
    }


    /**
     * Case-insensitive check on the value: "ON" gives "on", while null, "true" or anything else
     * gives "off".
     */
    private String checkEnable(String input) {
        String result = "off";
        if (input != null && input.toLowerCase().equals("on")) {
            result = "on";
        }
        return result;
    }

    /**
     * Splits on commas, so "DEV,OPS" gives two keys; a null value gives an empty array.
     */
    private String[] strToArray(String input) {
        String[] result = new String[0];
        if (input != null) {
            result = input.split(",");
        }
        return result;
    }

    /**
     * Keeps only keys for which spaceManager finds a space: ["DEV","GONE","OPS"] with no GONE
     * space becomes "DEV,OPS". Null input or no valid key gives "".
     */
    private String arrayToStr(String[] input) {
        StringBuilder result = new StringBuilder();
        if (input != null) {
            for (String str : input) {
                if (spaceManager.getSpace(str) != null) {
                    result.append(str).append(",");
                }
            }
            // drop the trailing comma
            if (result.length() > 0) {
                // The length check keeps substring from receiving -1 when nothing was appended.
                result = new StringBuilder(result.substring(0, result.length() - 1));
            }
        }
        return result.toString();
    }


    @Override
    public boolean isPermitted() {
        // Either administrator role is enough.
        return getPermissionManager().isSystemAdministrator(getAuthenticatedUser())
                || getPermissionManager().isConfluenceAdministrator(getAuthenticatedUser());
    }
}
