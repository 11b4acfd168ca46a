// Stand-in for the host's user manager (SAL): the user of the running request.
package com.evvelia.atlas.standin;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

public class StandInUserManager implements UserManager {

    @Override
    public UserKey getRemoteUserKey() {
        String user = StandInAuthentication.getCurrentUser();
        return user == null ? null : new UserKey(user);
    }

    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        return userKey != null && StandInAuthentication.isSystemAdmin(userKey.toString());
    }
}
