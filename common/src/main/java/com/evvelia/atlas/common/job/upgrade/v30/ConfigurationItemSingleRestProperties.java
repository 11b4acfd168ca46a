package com.evvelia.atlas.common.job.upgrade.v30;

/**
 * How plug-in 2.9 fetched one item of a fixed type over the CMDB's REST API.
 */
public class ConfigurationItemSingleRestProperties {

    public enum RequestType {
        /** The item's own address. */
        URL_SINGLE,
        /** An object inside the array named by the first argument. */
        URL_ARRAY_OBJECT,
        /** An object embedded under the name of the first argument. */
        URL_EMBEDDED_OBJECT,
        /** The list named by the first argument, filtered by the parameter of the second. */
        PARAMETER_ARRAY
    }

    private final RequestType requestType;
    private final String name;
    private final String parameterName;

    public ConfigurationItemSingleRestProperties(RequestType requestType, String name, String parameterName) {
        this.requestType = requestType;
        this.name = name;
        this.parameterName = parameterName;
    }

    public ConfigurationItemSingleRestProperties(RequestType requestType, String name) {
        this(requestType, name, null);
    }

    public ConfigurationItemSingleRestProperties(RequestType requestType) {
        this(requestType, null, null);
    }
}
