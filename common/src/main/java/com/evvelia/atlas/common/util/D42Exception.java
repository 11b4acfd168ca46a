package com.evvelia.atlas.common.util;

/**
 * Failure of a plug-in operation; its message is shown to the user.
 */
public class D42Exception extends Exception {

    public D42Exception(String message) {
        super(message);
    }

    public D42Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
