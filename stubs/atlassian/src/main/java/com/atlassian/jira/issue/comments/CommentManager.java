// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public interface CommentManager {
    void create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent);
}
