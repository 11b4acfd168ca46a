/*
 * Chooses which field indexer implementation serves a custom field, based on the running Jira
 * version. The choice is made once in the constructor, and every get call returns that same
 * instance. Both implementations receive the same constructor arguments.
 */
package com.evvelia.atlas.adapters;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.BuildUtilsInfoImpl;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.jira7adapter.field.D42Jira7ConnectorFieldIndexer;
import com.evvelia.atlas.jira8adapter.field.D42Jira8ConnectorFieldIndexer;

public class FieldIndexerAdapterFactory {

    private final FieldIndexer fieldIndexer;

    public FieldIndexerAdapterFactory(FieldVisibilityManager fieldVisibilityManager, CustomField field, D42DataManager d42DataManager, String sortFieldPrefix) {
        BuildUtilsInfo buildUtilsInfo = new BuildUtilsInfoImpl();
        int[] versionNumbers = buildUtilsInfo.getVersionNumbers();
        // Index 0 of the version numbers is the major version: 8 or higher selects the Jira 8
        // indexer, while 7 or lower falls to the Jira 7 one.
        if (versionNumbers[0] > 7) {
            fieldIndexer = new D42Jira8ConnectorFieldIndexer(fieldVisibilityManager, field, d42DataManager, sortFieldPrefix);
        } else {
            fieldIndexer = new D42Jira7ConnectorFieldIndexer(fieldVisibilityManager, field, d42DataManager, sortFieldPrefix);
        }
    }

    public FieldIndexer get() {
        return fieldIndexer;
    }
}
