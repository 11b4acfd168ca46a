/*
 * Legacy PDU row in D42PDU; the upgrade copies only the name and notes, keyed by getPduId.
 */
package com.evvelia.atlas.common.job.upgrade.v26;

import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Preload
@Table("D42PDU")
public interface PduAO extends ConfigItemAO {

    public static final String COLUMN_NAME = "Name";

    @Indexed
    @Override
    String getConnectionName();

    String getName();

    String getNotes();

    Long getPduId();

    void setName(String name);
    void setNotes(String notes);
    void setPduId(Long pduId);
}
