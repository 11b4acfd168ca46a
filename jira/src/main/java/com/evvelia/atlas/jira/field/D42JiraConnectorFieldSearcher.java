package com.evvelia.atlas.jira.field;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.information.SearcherInformation;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.evvelia.atlas.adapters.FieldIndexerAdapterFactory;
import com.evvelia.atlas.common.manager.D42DataManager;

import java.util.Collections;
import java.util.List;

/**
 * Searcher of the CMDB field: indexes each issue's items with the indexer of the running Jira
 * version, so that issues can be found by item id, type name and searchable item values.
 */
public class D42JiraConnectorFieldSearcher implements CustomFieldSearcher {
    /**
     * Prefix of the sort field, as Jira names the sort fields of custom fields.
     */
    static final String SORT_FIELD_PREFIX = "sort_";

    private final FieldVisibilityManager fieldVisibilityManager;
    private final D42DataManager d42DataManager;
    private volatile List<FieldIndexer> indexers = Collections.emptyList();

    public D42JiraConnectorFieldSearcher(FieldVisibilityManager fieldVisibilityManager, D42DataManager d42DataManager) {
        this.fieldVisibilityManager = fieldVisibilityManager;
        this.d42DataManager = d42DataManager;
    }

    @Override
    public void init(CustomField field) {
        indexers = Collections.singletonList(
                new FieldIndexerAdapterFactory(fieldVisibilityManager, field, d42DataManager, SORT_FIELD_PREFIX).get());
    }

    @Override
    public SearcherInformation<CustomField> getSearchInformation() {
        return new SearcherInformation<CustomField>() {
            public List<FieldIndexer> getRelatedIndexers() {
                return indexers;
            }
        };
    }
}
