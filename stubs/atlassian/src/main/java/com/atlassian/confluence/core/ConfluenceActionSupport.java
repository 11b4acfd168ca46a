// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.io.Serializable;

/**
 * In this stub, isPermitted only asks whether a user is logged in, with no permission check as
 * Confluence makes.
 */
public class ConfluenceActionSupport implements Serializable {
    public static final String INPUT = "input";

    private transient PermissionManager permissionManager;

    public String execute() throws Exception {
        return INPUT;
    }

    public boolean isPermitted() {
        return getAuthenticatedUser() != null;
    }

    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public ConfluenceUser getAuthenticatedUser() {
        return AuthenticatedUserThreadLocal.get();
    }
}
