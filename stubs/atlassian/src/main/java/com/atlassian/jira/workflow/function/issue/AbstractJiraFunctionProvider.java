// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.jira.workflow.function.issue;

import com.opensymphony.workflow.FunctionProvider;

public abstract class AbstractJiraFunctionProvider implements FunctionProvider {
}
