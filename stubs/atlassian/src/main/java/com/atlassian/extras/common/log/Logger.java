// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.extras.common.log;

import java.util.logging.Level;

public final class Logger {
    public interface Log {
        void debug(Object message);

        void info(Object message);

        void error(Object message);

        void error(Object message, Throwable t);
    }

    private Logger() {
    }

    public static Log getInstance(Class<?> type) {
        final java.util.logging.Logger logger = java.util.logging.Logger.getLogger(type.getName());
        return new Log() {
            public void debug(Object message) {
                logger.log(Level.FINE, String.valueOf(message));
            }

            public void info(Object message) {
                logger.log(Level.INFO, String.valueOf(message));
            }

            public void error(Object message) {
                logger.log(Level.SEVERE, String.valueOf(message));
            }

            public void error(Object message, Throwable t) {
                logger.log(Level.SEVERE, String.valueOf(message), t);
            }
        };
    }
}
