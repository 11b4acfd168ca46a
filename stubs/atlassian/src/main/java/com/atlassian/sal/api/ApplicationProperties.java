// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.sal.api;

public interface ApplicationProperties {
    String getBaseUrl();
}
