// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.activeobjects.external;

public final class ModelVersion {
    private final int version;

    private ModelVersion(int version) {
        this.version = version;
    }

    public static ModelVersion valueOf(String version) {
        return new ModelVersion(version == null ? 0 : Integer.parseInt(version.trim()));
    }

    @Override
    public String toString() {
        return Integer.toString(version);
    }
}
