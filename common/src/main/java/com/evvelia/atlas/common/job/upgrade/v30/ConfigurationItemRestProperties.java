package com.evvelia.atlas.common.job.upgrade.v30;

/**
 * How plug-in 2.9 listed the items of a fixed type over the CMDB's REST API: the list address, the
 * name of the JSON array and of the id field. A type given only a field name was read from inside
 * other items and was not collected on its own.
 */
public class ConfigurationItemRestProperties {
    private final String url;
    private final String arrayName;
    private final String idName;

    public ConfigurationItemRestProperties(String url, String arrayName, String idName) {
        this.url = url;
        this.arrayName = arrayName;
        this.idName = idName;
    }

    public ConfigurationItemRestProperties(String name) {
        this(null, name, null);
    }

    public boolean isCollectable() {
        return url != null;
    }
}
