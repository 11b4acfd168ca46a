package com.evvelia.atlas.common.model.serialization;

/**
 * Write side of a key/value store. Values are plain objects (strings, numbers, booleans, enums,
 * lists, model objects) or null.
 */
public interface ParameterAcceptor {

    void addParameter(String key, Object value);

    /**
     * Copies every key of the donor.
     */
    default void addParameters(ParameterDonor parameters) {
        for (String key : parameters.keys()) {
            addParameter(key, parameters.get(key));
        }
    }

    /**
     * Lets the object save itself here. A null object adds nothing.
     */
    default void addParameters(Parameterizable paramObject) {
        if (paramObject != null) {
            paramObject.saveToAcceptor(this);
        }
    }

    void removeParameter(String key);

    /**
     * Returns a nested acceptor stored under the key. What is written to it later appears under
     * that key.
     */
    ParameterAcceptor generateChildAcceptorObject(String key);
}
