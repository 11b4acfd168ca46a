package com.evvelia.atlas.common.job.upgrade.v29;

import com.atlassian.extras.common.log.Logger;
import com.evvelia.atlas.common.job.D42PluginUpgradeTask;
import com.evvelia.atlas.common.job.upgrade.AbstractUpgradeExecutor;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.model.core.schema.ConfigurationItemType;
import com.evvelia.atlas.common.util.D42Exception;
import com.evvelia.atlas.common.util.PartialCIList;

import java.util.ArrayList;
import java.util.List;

/**
 * Plug-in 2.9 lists and searches the items by their stored display name (CACHED_DISPLAY_NAME),
 * which the items migrated from older data do not have. Every active item of the collectable
 * types is stored again, which writes it.
 */
public class V28_29UpgradeExecutor extends AbstractUpgradeExecutor {
    private static final Logger.Log log = Logger.getInstance(V28_29UpgradeExecutor.class);
    private static final int PAGE_SIZE = 1000;

    public V28_29UpgradeExecutor(D42PluginUpgradeTask upgradeTask) {
        super(upgradeTask);
    }

    @Override
    public void execute() {
        D42DataManager dataManager = upgradeTask.getDataManager();
        for (ConfigurationItemType type : dataManager.getCollectableSchema()) {
            try {
                // All pages are read before any item is stored, since storing changes the order
                // the pages are read in.
                List<PartialCIList> pages = new ArrayList<PartialCIList>();
                PartialCIList page;
                int offset = 0;
                do {
                    page = dataManager.getActiveByType(type, null, null, offset, PAGE_SIZE);
                    pages.add(page);
                    offset += PAGE_SIZE;
                } while (offset < page.getTotal());
                for (PartialCIList items : pages) {
                    dataManager.createOrUpdateCIs(items, false);
                }
            } catch (D42Exception e) {
                log.error("Could not store the display names of " + type.getKey(), e);
            }
        }
    }
}
