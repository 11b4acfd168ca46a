package com.evvelia.atlas.common.manager;

import com.evvelia.atlas.common.model.serialization.ErrorHolder;

import java.util.Map;

/**
 * The actions of the filter admin page. A null or unknown action shows the filter view.
 */
public interface D42FilterServletProcessor {

    String processRequestServletAction(String action, Map<String, String> parameters, ErrorHolder outputParameters);

    String[] getActions();

    boolean isPostActionOnly(String actionName);

    boolean isJson(String action);
}
