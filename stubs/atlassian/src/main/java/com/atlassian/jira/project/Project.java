// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.jira.project;

public interface Project {
    Long getId();

    String getKey();
}
