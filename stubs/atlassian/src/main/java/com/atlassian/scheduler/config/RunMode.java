// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_ONCE_PER_CLUSTER
}
