package com.evvelia.atlas.common.manager;

import com.evvelia.atlas.common.model.serialization.ErrorHolder;

import java.util.Map;

/**
 * The actions of the connection admin page.
 */
public interface D42ConfigurationServletProcessor {

    /**
     * Returns the template to render, or null when the action succeeded and the page should be
     * shown again.
     */
    String processRequestServletAction(String action, Map<String, String> parameters, ErrorHolder outputParameters);

    String[] getActions();

    boolean isPostActionOnly(String actionName);

    boolean isJson(String action);
}
