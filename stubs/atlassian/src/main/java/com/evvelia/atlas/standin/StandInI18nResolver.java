// Stand-in for the host's i18n resolver: the plug-in's i18n properties from the class path.
package com.evvelia.atlas.standin;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * A key without a text resolves to the key itself, as the host does.
 */
public class StandInI18nResolver implements I18nResolver {
    private final Properties texts = new Properties();

    /**
     * Resources as an i18n resource names them, e.g. "com.evvelia.atlas.i18n.common".
     */
    public StandInI18nResolver(String... resources) {
        for (String resource : resources) {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource.replace('.', '/') + ".properties")) {
                if (in == null) {
                    throw new IllegalArgumentException("No i18n resource " + resource);
                }
                texts.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public String getText(String key) {
        return texts.getProperty(key, key);
    }

    @Override
    public String getText(String key, Serializable... arguments) {
        return MessageFormat.format(getText(key), (Object[]) arguments);
    }
}
