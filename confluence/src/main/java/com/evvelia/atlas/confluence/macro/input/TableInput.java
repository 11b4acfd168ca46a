/*
 * Carries a table macro's settings in one of two forms. The first is an object type with up to two
 * parameter/value filter pairs. The second is a single raw type with two ids. The fields of the
 * form not used stay null, and the getters return every field unchanged.
 */
package com.evvelia.atlas.confluence.macro.input;

public class TableInput extends AbstractInput {
    private String d42Type;
    private String objectType;
    private String filterParam1;
    private String filterParamValue1;
    private String filterParam2;
    private String filterParamValue2;

    /**
     * Filtered form: the second-level id is fixed at zero, and d42Type stays null.
     */
    public TableInput(String objectType, String filterParam1, String filterParamValue1, String filterParam2,
            String filterParamValue2, long firstLevelId) {
        super(firstLevelId, 0L);
        this.objectType = objectType;
        this.filterParam1 = filterParam1;
        this.filterParamValue1 = filterParamValue1;
        this.filterParam2 = filterParam2;
        this.filterParamValue2 = filterParamValue2;
    }

    /**
     * Raw-type form: both ids are kept, while the object type and all four filter fields stay
     * null.
     */
    public TableInput(String d42Type, long firstLevelId, long secondLevelId) {
        super(firstLevelId, secondLevelId);
        this.d42Type = d42Type;
    }

    public String getD42Type() {
        return d42Type;
    }

    public String getFilterParam1() {
        return filterParam1;
    }

    public String getFilterParamValue1() {
        return filterParamValue1;
    }

    public String getFilterParam2() {
        return filterParam2;
    }

    public String getFilterParamValue2() {
        return filterParamValue2;
    }

    public String getObjectType() {
        return objectType;
    }

    /**
     * Lists every string field, nulls included, but neither id.
     */
    @Override
    public String toString() {
        return "TableInput [d42Type=" + d42Type + ", objectType=" + objectType + ", filterParam1=" + filterParam1
                + ", filterParamValue1=" + filterParamValue1 + ", filterParam2=" + filterParam2
                + ", filterParamValue2=" + filterParamValue2 + "]";
    }

}
