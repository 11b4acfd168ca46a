// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.jira.component;

import com.atlassian.jira.user.util.UserManager;

public final class ComponentAccessor {
    private static UserManager userManager;

    private ComponentAccessor() {
    }

    public static UserManager getUserManager() {
        return userManager;
    }

    /**
     * Called by the host when it starts.
     */
    public static void initialise(UserManager hostUserManager) {
        userManager = hostUserManager;
    }
}
