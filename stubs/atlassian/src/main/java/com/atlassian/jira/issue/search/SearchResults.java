// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;

import java.util.List;

public class SearchResults {
    private final List<Issue> issues;

    public SearchResults(List<Issue> issues) {
        this.issues = issues;
    }

    public int getTotal() {
        return issues.size();
    }

    public List<Issue> getIssues() {
        return issues;
    }
}
