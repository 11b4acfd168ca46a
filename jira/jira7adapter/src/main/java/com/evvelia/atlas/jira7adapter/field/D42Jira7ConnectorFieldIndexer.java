/*
 * Writes an issue's value for one custom field into a Lucene document so it can be searched and
 * sorted. The raw value is parsed into a D42ValueHolder against the data manager's collectable
 * schema. Each id becomes a field value, and when the id resolves to a ConfigurationItem, that
 * item's type name and its search-enabled parameter values are added under the same document field
 * id. A separate sort field, named with the sort prefix, holds the encoded whole value. The two
 * public entry points differ only in index mode and in whether the sort field is written.
 */
package com.evvelia.atlas.jira7adapter.field;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.impl.AbstractCustomFieldIndexer;
import com.atlassian.jira.issue.index.indexers.impl.FieldIndexerUtil;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.model.D42ValueHolder;
import com.evvelia.atlas.common.model.core.ConfigurationItem;
import com.evvelia.atlas.common.model.core.Parameter;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Field.Index;
import org.apache.lucene.document.Field.Store;

public class D42Jira7ConnectorFieldIndexer extends AbstractCustomFieldIndexer {
    private final D42DataManager d42DataManager;
    /**
     * Prepended to the document field id to name the sort field, so sort terms stay apart from the
     * search terms stored under the plain id.
     */
    private final String         sortFieldPrefix;

    public D42Jira7ConnectorFieldIndexer(final FieldVisibilityManager fieldVisibilityManager,
                                         final CustomField customField,
                                         final D42DataManager d42DataManager,
                                         final String sortFieldPrefix) {
        super(fieldVisibilityManager,
              customField);
        this.d42DataManager = d42DataManager;
        this.sortFieldPrefix = sortFieldPrefix;
    }

    public void addDocumentFields(final Document doc,
                                  final Issue issue,
                                  final Index type,
                                  final boolean sortable) {
        final Object value = customField.getValue(issue);

        if (value != null) {
            // Add individual item indexing
            if(StringUtils.isNotBlank(value.toString())) {
                // Nothing item-related is written unless the holder has both ids and a type, but
                // the sort field below can still be added.
                final D42ValueHolder values = D42ValueHolder.createD42FieldValueHolder(this.d42DataManager.getCollectableSchema(), value.toString());
                if(values != null && values.getIds() != null && values.getType() != null) {
                    for (final String id : values.getIds()) {
                        // The raw id is added before the lookup, so the issue stays findable by id
                        // even when the item cannot be resolved.
                        doc.add(new Field(getDocumentFieldId(), id, Store.YES, type));
                        ConfigurationItem ci = null;
                        // Any lookup error is swallowed, including Long.valueOf failing on a
                        // non-numeric id; that id then contributes only itself.
                        try {
                            ci = this.d42DataManager.getByStorageId(Long.valueOf(id), values.getType());
                        } catch(Exception ignore) {
                        }
                        if(ci != null) {

                            // Add configuration Item type for search
                            doc.add(new Field(getDocumentFieldId(), ci.getType().getName(), Store.YES, type));
                            // All values share one field id, so a single query term can match an
                            // item's id, its type name or any search-enabled parameter value.
                            for(final Parameter parameter : ci) {
                                if(parameter.getType().isSearchEnabled()) {
                                    doc.add(new Field(getDocumentFieldId(), parameter.getValue(), Store.YES, type));
                                }
                            }
                        }
                    }
                }
            }

            // Written once per value rather than once per id, unstored and not analyzed, so the
            // encoded string stays one term.
            if (sortable) {
                final String encodedValue = FieldIndexerUtil.getValueForSorting((String) value);
                doc.add(new Field(sortFieldPrefix + getDocumentFieldId(), encodedValue, Store.NO, Index.NOT_ANALYZED_NO_NORMS));
            }
        }
    }

    /**
     * Index.NO keeps the values out of the index, and no sort field is written.
     */
    public void addDocumentFieldsNotSearchable(final Document doc, final Issue issue) {
        addDocumentFields(doc, issue, Index.NO, false);
    }

    /**
     * ANALYZED tokenizes the ids, type names and parameter values, and the sort field is added as
     * well.
     */
    public void addDocumentFieldsSearchable(final Document doc, final Issue issue) {
        addDocumentFields(doc, issue, Index.ANALYZED, true);
    }
}
