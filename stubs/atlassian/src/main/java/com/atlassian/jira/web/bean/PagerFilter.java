// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.jira.web.bean;

public final class PagerFilter {
    private PagerFilter() {
    }

    public static PagerFilter getUnlimitedFilter() {
        return new PagerFilter();
    }
}
