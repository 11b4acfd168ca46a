package com.evvelia.atlas.common.service;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of REST options with the paging figures of the whole result.
 */
public class RestList {
    private final List<RestItem> options = new ArrayList<RestItem>();
    private int offset;
    private int total;
    private int limit;

    public void addOption(RestItem item) {
        options.add(item);
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
