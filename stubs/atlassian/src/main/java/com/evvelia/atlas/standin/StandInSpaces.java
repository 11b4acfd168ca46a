// Stand-in for the Confluence host's spaces and pages.
package com.evvelia.atlas.standin;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StandInSpaces implements SpaceManager {
    /**
     * Spaces and the links from page ids to space keys live only in these two maps, filled by
     * addSpace and addPage, unlike Confluence, which keeps them in its database.
     */
    private final Map<String, Space> spaces = new ConcurrentHashMap<String, Space>();
    private final Map<Long, String> pageSpaces = new ConcurrentHashMap<Long, String>();

    public Space addSpace(final long id, final String key) {
        Space space = new Space() {
            public long getId() {
                return id;
            }

            public String getKey() {
                return key;
            }
        };
        spaces.put(key, space);
        return space;
    }

    public void addPage(long pageId, String spaceKey) {
        pageSpaces.put(pageId, spaceKey);
    }

    @Override
    public Space getSpace(String spaceKey) {
        return spaceKey == null ? null : spaces.get(spaceKey);
    }

    @Override
    public List<Space> getAllSpaces() {
        return new ArrayList<Space>(spaces.values());
    }

    @Override
    public String getSpaceFromPageId(long pageId) {
        return pageSpaces.get(pageId);
    }
}
