package com.evvelia.atlas.common.manager;

/**
 * The schema actions of the configuration admin page: the configuration item types, their
 * parameter types, import, export and reset.
 */
public interface D42SchemaServletProcessor extends D42ConfigurationServletProcessor {
}
