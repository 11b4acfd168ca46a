// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

public interface PermissionManager {
    boolean isSystemAdministrator(ConfluenceUser user);

    boolean isConfluenceAdministrator(ConfluenceUser user);
}
