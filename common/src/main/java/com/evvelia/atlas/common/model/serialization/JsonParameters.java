/*
 * Wraps a Gson JsonObject that collects both parameter values and validation results.
 * createParameter converts values to JSON elements, recursing into maps and collections. The keys
 * "result", "errors" and "errorMessages" are reserved for status. "result" is set to "ok" or
 * "error", "errors" maps field names to messages, and "errorMessages" lists general messages.
 * Holders returned by getNestedErrorHolder are registered with a NestingErrorHolderHelper, and
 * storeNestedErrors later copies the JSON of the failed ones into "errors" under their field
 * names.
 */
package com.evvelia.atlas.common.model.serialization;

import com.evvelia.atlas.common.util.ObjectUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;

public class JsonParameters implements ErrorHolder {
    private JsonObject jsonObject;
    /**
     * Links this holder to the children made by getNestedErrorHolder and, for a child, to its
     * parent.
     */
    private NestingErrorHolderHelper<JsonParameters> nestingHelper = new NestingErrorHolderHelper<JsonParameters>();

    @Override
    public void setError() {
        // Overwrites any earlier "result": setError and setSuccess replace each other, so the last
        // call wins.
        jsonObject.addProperty("result", "error");
        nestingHelper.setError();
    }

    @Override
    public void setSuccess() {
        jsonObject.addProperty("result", "ok");
    }

    public JsonParameters(@Nonnull JsonObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JsonParameters() {
        this(new JsonObject());
    }

    @Override
    public boolean hasErrors() {
        // Only "result" is consulted, so an object without that property counts as error-free.
        return jsonObject.has("result") &&
                "error".equals(jsonObject.get("result").getAsString());
    }

    @Override
    public void addErrorMessage(String message) {
        setError();
        JsonArray errorMessages = null;
        // An existing "errorMessages" that is not an array gets replaced by a fresh array, since
        // JsonObject.add overwrites the key.
        if (jsonObject.has("errorMessages") && jsonObject.get("errorMessages").isJsonArray()) {
            errorMessages = jsonObject.get("errorMessages").getAsJsonArray();
        }
        if (errorMessages == null) {
            errorMessages = new JsonArray();
            jsonObject.add("errorMessages", errorMessages);
        }
        errorMessages.add(new JsonPrimitive(message));
    }

    /**
     * Same get-or-create rule for "errors": an existing object is reused, and a missing or
     * non-object value is replaced by a new empty object.
     */
    private JsonObject getErrorsObject() {
        JsonObject errors = null;
        if (jsonObject.has("errors") && jsonObject.get("errors").isJsonObject()) {
            errors = jsonObject.get("errors").getAsJsonObject();
        }
        if (errors == null) {
            errors = new JsonObject();
            jsonObject.add("errors", errors);
        }
        return errors;
    }

    @Override
    public void addError(String field, String message) {
        setError();
        JsonObject errors = getErrorsObject();
        // Each field holds one message: a second addError for the same field replaces the first,
        // because addProperty overwrites.
        errors.addProperty(field, message);
    }

    /**
     * Call this after the nested holders have been filled. Each failed child's whole JSON object,
     * including its own "result" and errors, is placed under its field name in "errors".
     * getErrorsObject runs even when nothing failed, so an empty "errors" object appears
     * regardless.
     */
    @Override
    public void storeNestedErrors() {
        JsonObject errorsObject = getErrorsObject();
        Map<String, JsonParameters> failedHolders = nestingHelper.extractFailedHolders();
        for (String key : failedHolders.keySet()) {
            errorsObject.add(key, failedHolders.get(key).getJsonObject());
        }
        if (failedHolders.size() > 0) {
            setError();
        }
    }

    @Override
    public ErrorHolder getNestedErrorHolder(String field) {
        // The child has its own JsonObject; its content reaches this holder's JSON only when
        // storeNestedErrors copies it.
        JsonParameters nestedHolder = new JsonParameters();
        nestingHelper.addNestedHolder(field, nestedHolder);
        nestedHolder.nestingHelper.setParentHolder(this);
        return nestedHolder;
    }

    public JsonObject getJsonObject() {
        return jsonObject;
    }

    private JsonElement createParameter(Object value) {
        if (value == null) {
            // Checks run in order, and anything unmatched falls through to toString, so an enum
            // becomes its constant name.
            return new JsonNull();
        }
        if (value instanceof String) {
            return new JsonPrimitive((String)value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean)value);
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number)value);
        }
        if (value instanceof Character) {
            return new JsonPrimitive((Character)value);
        }
        if (value instanceof Map) {
            // Keys are turned into strings by ObjectUtils, and the entries are then added through
            // addParameters. Nested values therefore get the same conversion, and map entries
            // named "result", "errors" or "errorMessages" are dropped.
            Map<?, ?> mapValue = (Map)value;
            Map<String, Object> stringMapValue = ObjectUtils.convertMapToStringMap(mapValue);
            MapDonor mapDonor = new MapDonor(stringMapValue);
            JsonParameters mapParameters = new JsonParameters();
            mapParameters.addParameters(mapDonor);
            return mapParameters.getJsonObject();
        }
        if (value instanceof Collection) {
            JsonArray jsonArray = new JsonArray();
            Collection<?> collectionValue = (Collection)value;
            for (Object collectionObject : collectionValue) {
                // Each element is converted recursively, and a null element becomes JSON null.
                jsonArray.add(createParameter(collectionObject));
            }
            return jsonArray;
        }
        if (value instanceof JsonParameters) {
            return ((JsonParameters) value).getJsonObject();
        }
        if (value instanceof JsonElement) {
            return (JsonElement)value;
        }
        return new JsonPrimitive(value.toString());
    }

    @Override
    public void addParameter(String key, Object value) {
        // Keys reserved for status are ignored, so parameters cannot overwrite the error state.
        if ((!"errors".equals(key)) && (!"errorMessages".equals(key)) && (!"result".equals(key))) {
            jsonObject.add(key, createParameter(value));
        }
    }

    @Override
    public void addParameters(ParameterDonor parameters) {
        for (String key : parameters.keys()) {
            addParameter(key, parameters.get(key));
        }
    }

    @Override
    public void removeParameter(String key) {
        jsonObject.remove(key);
    }

    @Override
    public void addParameters(Parameterizable paramObject) {
        // A null object is ignored; otherwise the object writes itself into this acceptor through
        // saveToAcceptor.
        if (null != paramObject) {
            paramObject.saveToAcceptor(this);
        }
    }

    @Override
    public ParameterAcceptor generateChildAcceptorObject(String key) {
        // The child is attached before it is filled. Because createParameter embeds the child's
        // own JsonObject, later writes to the returned acceptor appear under key in this JSON.
        JsonParameters jsonParameters = new JsonParameters();
        addParameter(key, jsonParameters);
        return jsonParameters;
    }
}
