package com.evvelia.atlas.common.remote;

import com.evvelia.atlas.common.util.D42Exception;

/**
 * Failure of a call to the CMDB server, or of reading its answer.
 */
public class Device42ClientException extends D42Exception {

    public Device42ClientException(String message) {
        super(message);
    }

    public Device42ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
