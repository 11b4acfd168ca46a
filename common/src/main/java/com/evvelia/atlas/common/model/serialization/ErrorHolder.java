package com.evvelia.atlas.common.model.serialization;

/**
 * A parameter store that also carries the outcome of an action: field errors, general error
 * messages and nested holders for the errors of nested objects.
 */
public interface ErrorHolder extends ParameterAcceptor {

    void setError();

    void setSuccess();

    boolean hasErrors();

    void addErrorMessage(String message);

    void addError(String field, String message);

    /**
     * Copies the errors of the failed nested holders into this holder's errors, each under its
     * field.
     */
    void storeNestedErrors();

    ErrorHolder getNestedErrorHolder(String field);
}
