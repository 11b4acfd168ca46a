/*
 * Groups several values of one parameter type so they act as a single Parameter: getValue joins
 * the child values and filter checks pass if any child passes.
 */
package com.evvelia.atlas.common.model.core;

import com.evvelia.atlas.common.model.core.schema.ParameterType;
import com.evvelia.atlas.common.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Several values of the same parameter type on one item, such as several tags.
 */
public class MultiParameter extends Parameter implements Iterable<Parameter> {
    /**
     * Insertion order here is the order that getValue joins values and iterator yields them.
     */
    private final List<Parameter> parameters = new ArrayList<Parameter>();

    public MultiParameter(ParameterType type) {
        super(type);
    }

    public void addParameter(Parameter parameter) {
        parameters.add(parameter);
    }

    /**
     * The values joined with ", ".
     */
    @Override
    public String getValue() {
        List<String> values = new ArrayList<String>();
        for (Parameter parameter : parameters) {
            values.add(parameter.getValue());
        }
        // Children with values "red" and "blue" give "red, blue".
        return ObjectUtils.stringJoin(", ", values);
    }

    /**
     * Passes when any of the values passes.
     */
    @Override
    public boolean checkParameterFilterValue(String filterValue) {
        // With no children this returns false, even for a null term that a single Parameter would
        // accept.
        for (Parameter parameter : parameters) {
            if (parameter.checkParameterFilterValue(filterValue)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Iterator<Parameter> iterator() {
        // The iterator is over the live list, so calling its remove changes this parameter.
        return parameters.iterator();
    }
}
