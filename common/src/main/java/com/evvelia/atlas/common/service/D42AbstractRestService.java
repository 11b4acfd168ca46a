package com.evvelia.atlas.common.service;

import com.google.gson.Gson;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Base of the REST resources: bodies are JSON text.
 */
public abstract class D42AbstractRestService {

    /**
     * Sent when the request carries no user key: the resources run without a logged-in user and
     * require the one the servlet filter passed on.
     */
    protected Response buildUnauthorizedResponse() {
        return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    /**
     * A String is taken as JSON text already; any other object is written by Gson.
     */
    protected Response prepareOkResponseBody(Object body) {
        String json = body instanceof String ? (String) body : new Gson().toJson(body);
        return Response.ok(json, MediaType.APPLICATION_JSON_TYPE).build();
    }
}
