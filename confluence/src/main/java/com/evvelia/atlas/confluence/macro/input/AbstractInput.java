/*
 * Holds two numeric ids that are set at construction and only read afterwards; subclasses built
 * with a single id pass zero as the second.
 */
package com.evvelia.atlas.confluence.macro.input;

public abstract class AbstractInput {
    private long firstLevelId;
    private long secondLevelId;

    public AbstractInput(long firstLevelId, long secondLevelId) {
        this.firstLevelId = firstLevelId;
        this.secondLevelId = secondLevelId;
    }

    public long getFirstLevelId() {
        return firstLevelId;
    }

    public long getSecondLevelId() {
        return secondLevelId;
    }
}
