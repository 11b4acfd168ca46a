/*
 * Active Objects entity for one schema item type, stored in table D42CIT. Each getter and setter
 * pair maps one column. getParameterTypes returns the ParameterTypeAO rows whose getConfItemType
 * points back to this row.
 */
package com.evvelia.atlas.common.model.ao;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * One item type of the schema: its DOQL query and how the query's columns are read.
 */
@Table("D42CIT")
public interface ConfigurationItemTypeAO extends Entity {

    /**
     * Indexed column. The same key text appears as the type key on stored item rows.
     */
    @Indexed
    String getKey();
    void setKey(String key);

    String getName();
    void setName(String name);

    String getPluralName();
    void setPluralName(String pluralName);

    String getDescription();
    void setDescription(String description);

    String getLinkComponent();
    void setLinkComponent(String linkComponent);

    /**
     * Several column indexes are held in this one string column.
     */
    String getRequiredColumnIndexes();
    void setRequiredColumnIndexes(String requiredColumnIndexes);

    /**
     * UNLIMITED length lets a DOQL query grow beyond the default string column size.
     */
    @StringLength(StringLength.UNLIMITED)
    String getQuery();
    void setQuery(String query);

    int getIdIndex();
    void setIdIndex(int idIndex);

    /**
     * Null when the type has no last-updated column.
     */
    Integer getLastUpdatedIndex();
    /**
     * Takes an Integer rather than an int, so the column can hold null.
     */
    void setLastUpdatedIndex(Integer lastUpdatedIndex);

    int getCollectionWeight();
    void setCollectionWeight(int collectionWeight);

    String getDisplayNameFormat();
    void setDisplayNameFormat(String displayNameFormat);

    boolean getFilterVisible();
    void setFilterVisible(boolean filterVisible);

    boolean getCollectable();
    void setCollectable(boolean collectable);

    boolean getDefaultFilterEnabled();
    void setDefaultFilterEnabled(boolean defaultFilterEnabled);

    /**
     * This is the reverse side of ParameterTypeAO.getConfItemType, which links the rows to their
     * item type.
     */
    @OneToMany(reverse = "getConfItemType")
    ParameterTypeAO[] getParameterTypes();
}
