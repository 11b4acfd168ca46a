package com.evvelia.atlas.common.model.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the nested holders of one error holder, and the holder it is nested in.
 */
public class NestingErrorHolderHelper<T extends ErrorHolder> {
    private final Map<String, T> nestedHolders = new LinkedHashMap<String, T>();
    private ErrorHolder parentHolder;

    /**
     * An error in a nested holder marks every holder above it as failed. The error texts reach the
     * parents only through storeNestedErrors.
     */
    public void setError() {
        if (parentHolder != null) {
            parentHolder.setError();
        }
    }

    public void setParentHolder(ErrorHolder parentHolder) {
        this.parentHolder = parentHolder;
    }

    public void addNestedHolder(String field, T holder) {
        nestedHolders.put(field, holder);
    }

    /**
     * Returns the nested holders that have errors, keyed by field. Each one first stores the
     * errors of its own nested holders, so errors deeper down are included.
     */
    public Map<String, T> extractFailedHolders() {
        Map<String, T> result = new LinkedHashMap<String, T>();
        for (Map.Entry<String, T> entry : nestedHolders.entrySet()) {
            entry.getValue().storeNestedErrors();
            if (entry.getValue().hasErrors()) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }
}
