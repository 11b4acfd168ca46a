// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.confluence.spaces;

public interface Space {
    long getId();

    String getKey();
}
