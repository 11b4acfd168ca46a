package com.evvelia.atlas.common.util;

/**
 * CMDB server versions the plug-in knows. Versions compare as numbers with the dots removed, as
 * the server reports them: "16.19.00" is 161900.
 */
public enum D42Version {
    /**
     * Assumed when nothing better is known.
     */
    MINIMUM_SUPPORTED_VERSION("15.00.00"),
    /**
     * The first server version with the rewritten service views (view_service_v2,
     * view_serviceinstance_v2).
     */
    SERVICE_REWRITE_VERSION("16.19.00");

    private final String version;

    D42Version(String version) {
        this.version = version;
    }

    public long getLong() {
        return Long.parseLong(version.replace(".", ""));
    }
}
