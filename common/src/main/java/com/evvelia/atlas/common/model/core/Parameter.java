package com.evvelia.atlas.common.model.core;

import com.evvelia.atlas.common.model.core.schema.ParameterType;

import java.util.Locale;

/**
 * One value of one parameter type of a configuration item.
 */
public abstract class Parameter {
    private final ParameterType type;
    private String value;

    protected Parameter(ParameterType type) {
        this.type = type;
    }

    public ParameterType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Checks one term of a filter expression: the value must contain the term, ignoring case. A
     * null term sets no condition; a null value matches no term.
     */
    public boolean checkParameterFilterValue(String filterValue) {
        if (filterValue == null) {
            return true;
        }
        String currentValue = getValue();
        return currentValue != null && currentValue.toLowerCase(Locale.ROOT).contains(filterValue.toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return type.getKey() + "=" + getValue();
    }
}
