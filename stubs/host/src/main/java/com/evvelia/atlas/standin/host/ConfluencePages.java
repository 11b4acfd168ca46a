// Stand-in for the Confluence host's pages that call the plug-in's macros and actions. Not Confluence's code.
package com.evvelia.atlas.standin.host;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.evvelia.atlas.confluence.actions.FilterViewAction;
import com.evvelia.atlas.confluence.actions.RestrictSpaceAction;
import com.opensymphony.xwork2.ActionContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts2.ServletActionContext;

/**
 * /pages/viewpage.action?pageId=N renders the page's macros (stored in its body in storage format)
 * in the page's space; with macro=NAME it renders that one macro with the request's other
 * parameters. /admin/d42restrictspaces.action and /spaces/d42filters.action?key=SPACE run the
 * plug-in's actions and render their results.
 */
class ConfluencePages extends HttpServlet {
    private static final long serialVersionUID = 1L;
    /**
     * Only an opening tag whose sole attribute is ac:name matches, and a nested macro's closing
     * tag ends the outer match. Confluence's storage format also writes attributes such as
     * ac:schema-version and ac:macro-id, and it allows macros inside macro bodies.
     */
    private static final Pattern MACRO = Pattern.compile("<ac:structured-macro ac:name=\"([^\"]+)\">(.*?)</ac:structured-macro>", Pattern.DOTALL);
    private static final Pattern PARAMETER = Pattern.compile("<ac:parameter ac:name=\"([^\"]+)\">(.*?)</ac:parameter>", Pattern.DOTALL);

    private static final class Page {
        final String spaceKey;
        final String title;
        final String body;

        Page(String spaceKey, String title, String body) {
            this.spaceKey = spaceKey;
            this.title = title;
            this.body = body;
        }
    }

    private final transient ConfluenceHost host;
    private final transient Map<String, Macro> macros;
    private final transient Map<Long, Page> pages = new ConcurrentHashMap<Long, Page>();

    ConfluencePages(ConfluenceHost host, Map<String, Macro> macros) {
        this.host = host;
        this.macros = macros;
    }

    void addPage(long id, String spaceKey, String title, String body) {
        pages.put(id, new Page(spaceKey, title, body));
        host.spaceManager.addPage(id, spaceKey);
    }

    private static String escape(Object text) {
        return StringEscapeUtils.escapeHtml(String.valueOf(text));
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getServletPath();
        response.setContentType("text/html;charset=utf-8");
        if (path.equals("/pages/viewpage.action")) {
            viewPage(request, response);
        } else if (path.equals("/admin/d42restrictspaces.action")) {
            RestrictSpaceAction action = new RestrictSpaceAction();
            action.setPluginSettingsFactory(host.pluginSettingsFactory);
            action.setSpaceManager(host.spaceManager);
            if (request.getParameter("act") != null) {
                action.setAct(request.getParameter("act"));
            }
            action.setBufferSelected(request.getParameterValues("bufferSelected"));
            action.setEnable(request.getParameter("enable"));
            runAction(action, "com/evvelia/atlas/confluence/templates/action/admin/restrict-spaces.vm", request, response);
        } else if (path.equals("/spaces/d42filters.action")) {
            FilterViewAction action = new FilterViewAction();
            action.setFilterServletProcessor(host.filterProcessor);
            action.setTokenValidator(host.xsrf);
            action.setTokenAccessor(host.xsrf);
            action.setApplicationProperties(host.application);
            action.setKey(request.getParameter("key"));
            runAction(action, "com/evvelia/atlas/confluence/templates/action/admin/filter-view-action.vm", request, response);
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /**
     * Refuses the action when it is not permitted, else runs it with the request in the action
     * context and renders its "input" result with $action.
     */
    private void runAction(ConfluenceActionSupport action, String template, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        action.setPermissionManager(host.users);
        if (!action.isPermitted()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        ActionContext.setContext(new ActionContext(new HashMap<String, Object>()));
        ServletActionContext.setRequest(request);
        ServletActionContext.setResponse(response);
        try {
            // Only the "input" result renders, always with the template passed in, and any other
            // result gives 500. Confluence renders whatever view the plug-in descriptor maps to
            // the returned result.
            if (!ConfluenceActionSupport.INPUT.equals(action.execute())) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("action", action);
            response.getWriter().write(VelocityUtils.getRenderedTemplate(template, context));
        } catch (Exception e) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        } finally {
            ActionContext.setContext(null);
        }
    }

    private void viewPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Page page = pages.get(Long.parseLong(request.getParameter("pageId")));
        if (page == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        StringBuilder body = new StringBuilder("<h1>" + escape(page.title) + "</h1>");
        String single = request.getParameter("macro");
        if (single != null) {
            Map<String, String> parameters = new LinkedHashMap<String, String>();
            for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
                if (!parameter.getKey().equals("pageId") && !parameter.getKey().equals("macro")) {
                    parameters.put(parameter.getKey(), parameter.getValue()[0]);
                }
            }
            body.append(renderMacro(single, parameters, page.spaceKey));
        } else {
            Matcher macro = MACRO.matcher(page.body);
            while (macro.find()) {
                Map<String, String> parameters = new LinkedHashMap<String, String>();
                Matcher parameter = PARAMETER.matcher(macro.group(2));
                while (parameter.find()) {
                    parameters.put(parameter.group(1), StringEscapeUtils.unescapeXml(parameter.group(2)));
                }
                body.append(renderMacro(macro.group(1), parameters, page.spaceKey));
            }
        }
        response.getWriter().write("<html><head><title>" + escape(page.title) + "</title></head><body>" + body + "</body></html>");
    }

    private String renderMacro(String name, Map<String, String> parameters, final String spaceKey) {
        Macro macro = macros.get(name);
        if (macro == null) {
            return "<div class=\"error\">Unknown macro " + escape(name) + "</div>";
        }
        try {
            // The macro gets a null body and a context that supplies only the space key.
            // Confluence passes the macro's stored body and a context that also carries the page
            // entity and the output type.
            return "<div class=\"macro\" data-macro=\"" + escape(name) + "\">" + macro.execute(parameters, null, new ConversionContext() {
                public String getSpaceKey() {
                    return spaceKey;
                }
            }) + "</div>";
        } catch (MacroExecutionException e) {
            return "<div class=\"error\">" + escape(e.getMessage()) + "</div>";
        }
    }
}
