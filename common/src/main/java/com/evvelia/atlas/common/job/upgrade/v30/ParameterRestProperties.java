package com.evvelia.atlas.common.job.upgrade.v30;

/**
 * Where plug-in 2.9 read a parameter in the CMDB's REST answers: a field, or for a reference an id
 * field together with a name field.
 */
public class ParameterRestProperties {
    private final String fieldName;
    private final boolean idField;
    private final ParameterRestProperties id;
    private final ParameterRestProperties name;

    public ParameterRestProperties(String fieldName, boolean idField) {
        this.fieldName = fieldName;
        this.idField = idField;
        this.id = null;
        this.name = null;
    }

    public ParameterRestProperties(String fieldName) {
        this(fieldName, true);
    }

    public ParameterRestProperties(ParameterRestProperties id, ParameterRestProperties name) {
        this.fieldName = null;
        this.idField = false;
        this.id = id;
        this.name = name;
    }
}
