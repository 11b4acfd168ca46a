// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.jira.util;

/**
 * The stand-in host offers the Jira 8 API level (Lucene 7).
 */
public class BuildUtilsInfoImpl implements BuildUtilsInfo {
    public int[] getVersionNumbers() {
        return new int[] {8, 0, 0};
    }
}
