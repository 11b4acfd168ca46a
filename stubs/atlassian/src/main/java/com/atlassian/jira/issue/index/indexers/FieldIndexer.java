// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.jira.issue.index.indexers;

import com.atlassian.jira.issue.Issue;

import org.apache.lucene.document.Document;

public interface FieldIndexer {
    String getDocumentFieldId();

    /**
     * Adds the issue's values of the field to its index document.
     */
    void addIndex(Document doc, Issue issue);
}
