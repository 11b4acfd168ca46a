// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.confluence.content.render.xhtml.macro.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresFormat {
    Format value();
}
