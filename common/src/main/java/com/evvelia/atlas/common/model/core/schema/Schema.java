package com.evvelia.atlas.common.model.core.schema;

import com.evvelia.atlas.common.model.serialization.ParameterAcceptor;
import com.evvelia.atlas.common.model.serialization.ParameterDonor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The configuration item types, in the order they were given.
 */
public class Schema implements Iterable<ConfigurationItemType> {
    private final List<ConfigurationItemType> types;

    public Schema(List<ConfigurationItemType> types) {
        this.types = new ArrayList<ConfigurationItemType>(types);
    }

    /**
     * Reads one nested object per type, as in default-schema.json: {"D": {"key": "D", ...}, ...}.
     * Keys that do not hold an object are skipped.
     */
    public Schema(ParameterDonor donor) {
        this.types = new ArrayList<ConfigurationItemType>();
        for (String key : donor.keys()) {
            ParameterDonor typeDonor = donor.extractNestedObject(key);
            if (typeDonor != null) {
                types.add(new ConfigurationItemType(typeDonor));
            }
        }
    }

    /**
     * Returns null when no type has the key.
     */
    public ConfigurationItemType getByKey(String key) {
        for (ConfigurationItemType type : types) {
            if (type.getKey() != null && type.getKey().equals(key)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Writes one nested object per type key, the layout the donor constructor reads.
     */
    public void saveToAcceptor(ParameterAcceptor output) {
        for (ConfigurationItemType type : types) {
            type.saveToAcceptor(output.generateChildAcceptorObject(type.getKey()));
        }
    }

    public boolean isEmpty() {
        return types.isEmpty();
    }

    @Override
    public Iterator<ConfigurationItemType> iterator() {
        return types.iterator();
    }
}
