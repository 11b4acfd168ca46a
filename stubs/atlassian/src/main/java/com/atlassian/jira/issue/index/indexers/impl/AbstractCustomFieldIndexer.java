// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.jira.issue.index.indexers.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.FieldIndexer;
import com.atlassian.jira.web.FieldVisibilityManager;

import org.apache.lucene.document.Document;

public abstract class AbstractCustomFieldIndexer implements FieldIndexer {
    protected final CustomField customField;

    protected AbstractCustomFieldIndexer(FieldVisibilityManager fieldVisibilityManager, CustomField customField) {
        this.customField = customField;
    }

    public String getDocumentFieldId() {
        return customField.getId();
    }

    /**
     * Fields are visible everywhere in the stand-in host, so their values are always searchable.
     */
    public void addIndex(Document doc, Issue issue) {
        addDocumentFieldsSearchable(doc, issue);
    }

    public abstract void addDocumentFieldsSearchable(Document doc, Issue issue);

    public abstract void addDocumentFieldsNotSearchable(Document doc, Issue issue);
}
