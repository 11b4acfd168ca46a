// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Renders class-path templates with Velocity 1.7.
 */
public final class VelocityUtils {
    private static VelocityEngine engine;

    private VelocityUtils() {
    }

    /**
     * This stub builds its own engine, loading templates only from the class path and dropping log
     * output, not Confluence's configured engine.
     */
    private static synchronized VelocityEngine getEngine() {
        if (engine == null) {
            Properties properties = new Properties();
            properties.setProperty("resource.loader", "class");
            properties.setProperty("class.resource.loader.class",
                    "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
            engine = new VelocityEngine(properties);
        }
        return engine;
    }

    public static String getRenderedTemplate(String templateName, Map<String, Object> context) {
        String name = templateName.startsWith("/") ? templateName.substring(1) : templateName;
        Template template = getEngine().getTemplate(name, "UTF-8");
        StringWriter writer = new StringWriter();
        template.merge(new VelocityContext(context), writer);
        return writer.toString();
    }
}
