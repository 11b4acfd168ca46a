// Stand-in for the host's template renderer: Velocity 1.7 templates from the class path.
package com.evvelia.atlas.standin;

import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * As the host's renderer does, the context also offers $i18n, the plug-in's texts.
 */
public class StandInTemplateRenderer implements TemplateRenderer {
    private final I18nResolver i18n;

    public StandInTemplateRenderer(I18nResolver i18n) {
        this.i18n = i18n;
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        Map<String, Object> fullContext = new HashMap<String, Object>(context);
        fullContext.put("i18n", i18n);
        writer.write(VelocityUtils.getRenderedTemplate(templateName, fullContext));
    }
}
