package com.evvelia.atlas.common.model.serialization;

/**
 * Read side of a key/value store.
 */
public interface ParameterDonor {

    Object get(String key);

    boolean contains(String key);

    Iterable<String> keys();

    /**
     * Returns the nested object stored under the key, or null when the key is absent or does not
     * hold an object.
     */
    ParameterDonor extractNestedObject(String key);
}
