package com.evvelia.atlas.common.model.serialization;

import java.util.Map;

/**
 * Donor over a map, such as request parameters or a JSON object converted by JsonUtil. Nested
 * objects are maps.
 */
public class MapDonor implements ParameterDonor {
    private final Map<String, ?> map;

    public MapDonor(Map<String, ?> map) {
        this.map = map;
    }

    @Override
    public Object get(String key) {
        return map.get(key);
    }

    @Override
    public boolean contains(String key) {
        return map.containsKey(key);
    }

    @Override
    public Iterable<String> keys() {
        return map.keySet();
    }

    @Override
    @SuppressWarnings("unchecked")
    public ParameterDonor extractNestedObject(String key) {
        Object value = map.get(key);
        if (value instanceof Map) {
            return new MapDonor((Map<String, ?>) value);
        }
        return null;
    }
}
