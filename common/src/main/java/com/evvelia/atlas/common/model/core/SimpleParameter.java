package com.evvelia.atlas.common.model.core;

import com.evvelia.atlas.common.model.core.schema.ParameterType;

/**
 * A parameter holding a plain text value.
 */
public class SimpleParameter extends Parameter {

    public SimpleParameter(ParameterType type) {
        super(type);
    }
}
