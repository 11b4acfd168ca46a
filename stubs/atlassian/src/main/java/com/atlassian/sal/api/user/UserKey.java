// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.sal.api.user;

public final class UserKey {
    private final String id;

    public UserKey(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserKey && id.equals(((UserKey) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
