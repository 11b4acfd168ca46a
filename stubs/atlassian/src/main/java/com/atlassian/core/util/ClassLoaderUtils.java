// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.core.util;

import java.io.InputStream;

public final class ClassLoaderUtils {
    private ClassLoaderUtils() {
    }

    public static InputStream getResourceAsStream(String resourceName, Class<?> callingClass) {
        String name = resourceName.startsWith("/") ? resourceName.substring(1) : resourceName;
        InputStream result = null;
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            result = context.getResourceAsStream(name);
        }
        if (result == null) {
            result = callingClass.getClassLoader().getResourceAsStream(name);
        }
        return result;
    }
}
