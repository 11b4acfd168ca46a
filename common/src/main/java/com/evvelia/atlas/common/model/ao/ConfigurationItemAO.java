package com.evvelia.atlas.common.model.ao;

import com.evvelia.atlas.common.model.core.ConfigurationItemState;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * One stored configuration item: its type key, its id in the CMDB (storage id) and its lowercased
 * display name, which the pickers search and sort by.
 */
@Table("D42CI")
public interface ConfigurationItemAO extends Entity {

    @Indexed
    String getTypeKey();
    void setTypeKey(String typeKey);

    @Indexed
    long getStorageId();
    void setStorageId(long storageId);

    ConfigurationItemState getActivityState();
    void setActivityState(ConfigurationItemState activityState);

    @StringLength(StringLength.MAX_LENGTH)
    String getCachedDisplayName();
    void setCachedDisplayName(String cachedDisplayName);

    /**
     * The item's own parameters; ParameterAO also refers to items it links to.
     */
    @OneToMany(reverse = "getConfItem")
    ParameterAO[] getParameters();
}
