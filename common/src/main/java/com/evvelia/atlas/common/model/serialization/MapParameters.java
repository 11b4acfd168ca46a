/*
 * Stores parameters and error state together in one insertion-ordered map, which getParameters
 * exposes directly. Each holder made by getNestedErrorHolder is tracked in nestingHelper and
 * linked back to this holder, so an error anywhere below marks every holder above it as failed at
 * once. The nested error texts are only copied up when storeNestedErrors is called, so call it
 * before reading the map of a holder whose nested holders failed.
 */
package com.evvelia.atlas.common.model.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds parameters and error state in one map, with the keys JsonParameters uses: "result" is
 * "ok" or "error", field errors go in the "errors" map, and general messages go in the
 * "errorMessages" list. Values are kept as the objects given; nested acceptors are nested maps.
 */
public class MapParameters implements ErrorHolder {
    private static final String RESULT = "result";
    private static final String ERRORS = "errors";
    private static final String ERROR_MESSAGES = "errorMessages";

    private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();
    /**
     * Holds the holders made by getNestedErrorHolder, and the parent link that setError follows
     * upward.
     */
    private final NestingErrorHolderHelper<MapParameters> nestingHelper = new NestingErrorHolderHelper<MapParameters>();

    public Map<String, Object> getParameters() {
        return parameters;
    }

    @Override
    public void setError() {
        parameters.put(RESULT, "error");
        // Marks the parents failed too, even before storeNestedErrors has copied any text up.
        nestingHelper.setError();
    }

    @Override
    public void setSuccess() {
        parameters.put(RESULT, "ok");
    }

    @Override
    public boolean hasErrors() {
        return "error".equals(parameters.get(RESULT));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void addErrorMessage(String message) {
        setError();
        Object messages = parameters.get(ERROR_MESSAGES);
        // The list is created on the first message; later messages are appended in order.
        if (!(messages instanceof List)) {
            messages = new ArrayList<String>();
            parameters.put(ERROR_MESSAGES, messages);
        }
        ((List<Object>) messages).add(message);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getErrors() {
        Object errors = parameters.get(ERRORS);
        // Created on the first field error, so the map has no "errors" key while there are none.
        if (!(errors instanceof Map)) {
            errors = new LinkedHashMap<String, Object>();
            parameters.put(ERRORS, errors);
        }
        return (Map<String, Object>) errors;
    }

    @Override
    public void addError(String field, String message) {
        setError();
        // One message per field: a second error for the same field replaces the first.
        getErrors().put(field, message);
    }

    @Override
    public void storeNestedErrors() {
        // Each nested holder first collects its own nested errors, so errors from any depth reach
        // this map.
        Map<String, MapParameters> failedHolders = nestingHelper.extractFailedHolders();
        for (Map.Entry<String, MapParameters> entry : failedHolders.entrySet()) {
            // The whole map of the nested holder, with its own result and errors, becomes the
            // value under the field, replacing any message addError put there.
            getErrors().put(entry.getKey(), entry.getValue().getParameters());
        }
        // With no failed nested holders, the result is left as it was.
        if (!failedHolders.isEmpty()) {
            setError();
        }
    }

    @Override
    public ErrorHolder getNestedErrorHolder(String field) {
        MapParameters nestedHolder = new MapParameters();
        // Asking twice for the same field replaces the earlier holder, so only the newer one is
        // read by storeNestedErrors.
        nestingHelper.addNestedHolder(field, nestedHolder);
        nestedHolder.nestingHelper.setParentHolder(this);
        return nestedHolder;
    }

    /**
     * The status keys are skipped, so parameters cannot overwrite the error state.
     */
    @Override
    public void addParameter(String key, Object value) {
        if (!RESULT.equals(key) && !ERRORS.equals(key) && !ERROR_MESSAGES.equals(key)) {
            parameters.put(key, value);
        }
    }

    @Override
    public void removeParameter(String key) {
        // Unlike addParameter, this removes any key, including the status keys.
        parameters.remove(key);
    }

    @Override
    public ParameterAcceptor generateChildAcceptorObject(String key) {
        MapParameters child = new MapParameters();
        // The child's own map is stored, so what is written to the child later shows up here.
        addParameter(key, child.getParameters());
        return child;
    }
}
