/*
 * Confluence version of the 2.5 to 2.6 upgrade executor, which only supplies the id lists the
 * parent iterates. The first-level ids are the ids of all spaces, gathered once when the executor
 * is built. The second-level list holds a single 0.
 */
package com.evvelia.atlas.confluence.job.upgrade.v26;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.evvelia.atlas.common.job.upgrade.v26.V25_26UpgradeExecutor;
import com.evvelia.atlas.confluence.job.D42ConfluencePluginUpgradeTask;

import java.util.ArrayList;
import java.util.List;

public class V25_V26ConfluenceUpgradeExecutor extends V25_26UpgradeExecutor {

    private final List<Long> firstLevelIds = new ArrayList<>();

    private final List<Long> secondLevelIds;

    public V25_V26ConfluenceUpgradeExecutor(D42ConfluencePluginUpgradeTask upgradeTask) {
        super(upgradeTask);

        SpaceManager spaceManager = upgradeTask.getSpaceManager();
        // Spaces are read in the constructor, so the list is a snapshot taken when getExecutors
        // builds this executor.
        for (Space space : spaceManager.getAllSpaces()) {
            firstLevelIds.add(space.getId());
        }

        secondLevelIds = new ArrayList<>();
        secondLevelIds.add(0L);
    }

    @Override
    protected List<Long> getFirstLevelIds() {
        return firstLevelIds;
    }

    @Override
    protected List<Long> getSecondLevelIds(long firstLevelId) {
        // The same one-element list is returned for every space, whatever the argument.
        return secondLevelIds;
    }
}
