// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.jira.issue.customfields.searchers.information;

import com.atlassian.jira.issue.index.indexers.FieldIndexer;

import java.util.List;

public interface SearcherInformation<T> {
    List<FieldIndexer> getRelatedIndexers();
}
