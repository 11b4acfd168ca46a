// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.confluence.content.render.xhtml.macro.annotation;

public enum Format {
    Storage
}
