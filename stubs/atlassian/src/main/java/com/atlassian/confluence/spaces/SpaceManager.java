// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.confluence.spaces;

import java.util.List;

public interface SpaceManager {
    Space getSpace(String spaceKey);

    List<Space> getAllSpaces();

    String getSpaceFromPageId(long pageId);
}
