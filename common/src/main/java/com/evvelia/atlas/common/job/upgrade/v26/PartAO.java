/*
 * Legacy part row in D42PART, read by the version-26 upgrade. getPartId becomes the storage id and
 * getPartCount an optional COUNT parameter, while the model name and type move to a separate
 * part-model item.
 */
package com.evvelia.atlas.common.job.upgrade.v26;

import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Preload
@Table("D42PART")
public interface PartAO extends ConfigItemAO {

    public static final String COLUMN_MODEL_TYPE = "MODEL_TYPE";

    @Override
    @Indexed
    String getConnectionName();

    String getAssignment();
    String getDescription();
    String getModelName();

    String getModelType();
    Integer getPartCount();
    Long getPartId();
    String getSerialNo();

    void setAssignment(String assignment);
    void setDescription(String description);
    void setModelName(String modelName);

    void setModelType(String modelType);
    void setPartCount(Integer partCount);

    void setPartId(Long partId);
    void setSerialNo(String serialNo);
}
