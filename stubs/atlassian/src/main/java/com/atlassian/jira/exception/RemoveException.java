// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.jira.exception;

public class RemoveException extends Exception {
    public RemoveException(String message) {
        super(message);
    }
}
