// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.jira.issue.index.indexers.impl;

import java.util.Locale;

public final class FieldIndexerUtil {
    private FieldIndexerUtil() {
    }

    /**
     * Sort values ignore case and surrounding blanks.
     */
    public static String getValueForSorting(String fieldValue) {
        return fieldValue == null ? null : fieldValue.trim().toLowerCase(Locale.ROOT);
    }
}
