// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.confluence.renderer.radeox.macros;

import java.util.HashMap;
import java.util.Map;

public final class MacroUtils {
    private MacroUtils() {
    }

    public static Map<String, Object> defaultVelocityContext() {
        return new HashMap<String, Object>();
    }
}
