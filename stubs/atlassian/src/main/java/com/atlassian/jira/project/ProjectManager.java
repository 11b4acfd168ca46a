// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.jira.project;

import java.util.List;

public interface ProjectManager {
    List<Project> getProjectObjects();

    Project getProjectObjByKey(String key);
}
