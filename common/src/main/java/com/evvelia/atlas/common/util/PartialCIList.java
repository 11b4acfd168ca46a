package com.evvelia.atlas.common.util;

import com.evvelia.atlas.common.model.core.ConfigurationItem;

import java.util.ArrayList;
import java.util.Date;

/**
 * One page of configuration items, with the paging figures of the whole result and the newest
 * last-updated time seen on the page.
 */
public class PartialCIList extends ArrayList<ConfigurationItem> {
    private static final long serialVersionUID = 1L;

    private int total;
    private int limit;
    private int offset;
    private Date lastUpdated;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * The later of the given time and this page's; either may be null.
     */
    public Date getMostUpdated(Date previous) {
        if (previous == null || (lastUpdated != null && lastUpdated.after(previous))) {
            return lastUpdated;
        }
        return previous;
    }
}
