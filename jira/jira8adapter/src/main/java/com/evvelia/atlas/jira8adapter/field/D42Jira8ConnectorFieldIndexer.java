/*
 * Indexes a custom field's value on an issue into a Lucene document, the same way as the Jira 7
 * indexer but through Lucene FieldType objects instead of Store and Index flags. Each entry point
 * builds a new FieldType with its norms setting and passes it to addDocumentFields. That method
 * changes the type it is given: it sets index options on every call and marks the type stored
 * before adding item fields. Ids, item type names and search-enabled parameter values share the
 * document field id, and the sortable path adds one extra field under the sort prefix, built on a
 * copy of the type.
 */
package com.evvelia.atlas.jira8adapter.field;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.impl.AbstractCustomFieldIndexer;
import com.atlassian.jira.issue.index.indexers.impl.FieldIndexerUtil;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.evvelia.atlas.common.manager.D42DataManager;
import com.evvelia.atlas.common.model.D42ValueHolder;
import com.evvelia.atlas.common.model.core.ConfigurationItem;
import com.evvelia.atlas.common.model.core.Parameter;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.IndexOptions;

public class D42Jira8ConnectorFieldIndexer extends AbstractCustomFieldIndexer {
    private final D42DataManager d42DataManager;
    private final String         sortFieldPrefix;

    public D42Jira8ConnectorFieldIndexer(final FieldVisibilityManager fieldVisibilityManager,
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
                                  final FieldType type,
                                  final boolean sortable) {
        final Object value = customField.getValue(issue);
        // Runs before the null check, so the passed type is changed even when there is no value.
        // These options record documents, term frequencies and positions, which phrase queries
        // need.
        type.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
        if (value != null) {
            // Add individual item indexing
            if(StringUtils.isNotBlank(value.toString())) {
                final D42ValueHolder values = D42ValueHolder.createD42FieldValueHolder(this.d42DataManager.getCollectableSchema(), value.toString());
                if(values != null && values.getIds() != null && values.getType() != null) {
                    for (final String id : values.getIds()) {
                        // Makes the item fields stored.
                        type.setStored(true);
                        // The id goes in before the lookup, so it stays searchable even if no item
                        // is found.
                        doc.add(new Field(getDocumentFieldId(), id, type));
                        ConfigurationItem ci = null;
                        try {
                            // Exceptions are ignored, including a non-numeric id failing in
                            // Long.valueOf; such an id adds no further fields.
                            ci = this.d42DataManager.getByStorageId(Long.valueOf(id), values.getType());
                        } catch(Exception ignore) {
                        }
                        if(ci != null) {

                            // Add configuration Item type for search
                            doc.add(new Field(getDocumentFieldId(), ci.getType().getName(), type));
                            // Only parameters whose type is search-enabled are added, all under
                            // the same field id as the id and type name.
                            for(final Parameter parameter : ci) {
                                if(parameter.getType().isSearchEnabled()) {
                                    doc.add(new Field(getDocumentFieldId(), parameter.getValue(), type));
                                }
                            }
                        }
                    }
                }
            }

            if (sortable) {
                // The sort value is encoded from the whole raw value, once per issue, not once per
                // id.
                final String encodedValue = FieldIndexerUtil.getValueForSorting((String) value);
                // Unstored with norms, on a copy, so the item fields keep their settings.
                final FieldType sortType = new FieldType(type);
                sortType.setStored(false);
                sortType.setOmitNorms(false);
                doc.add(new Field(sortFieldPrefix + getDocumentFieldId(), encodedValue, sortType));
            }
        }
    }

    /**
     * Exposes the customField held by the base class to code outside the indexer.
     */
    public CustomField getCustomField() {
        return customField;
    }

    public void addDocumentFieldsNotSearchable(final Document doc, final Issue issue) {
        // A new FieldType per call keeps the stored flag and index options set inside
        // addDocumentFields from carrying over to the next issue.
        final FieldType type = new FieldType();
        type.setOmitNorms(false);

        addDocumentFields(doc, issue, type, false);
    }

    public void addDocumentFieldsSearchable(final Document doc, final Issue issue) {
        // Norms are omitted for the item fields, and the sort branch turns them back on for its own.
        final FieldType type = new FieldType();
        // Example: with sortable true, the item fields are added without norms, while the sort
        // field gets a copy with omitNorms false and stored false.
        type.setOmitNorms(true);

        addDocumentFields(doc, issue, type, true);
    }
}
