// Stand-in for the Jira host's pages that call the plug-in's field and workflow modules. Not Jira's code.
package com.evvelia.atlas.standin.host;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFactory;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.evvelia.atlas.jira.field.D42JiraConnectorField;
import com.evvelia.atlas.jira.workflow.AutoFunction;
import com.evvelia.atlas.jira.workflow.FieldCondition;
import com.evvelia.atlas.jira.workflow.FieldValidator;
import com.evvelia.atlas.standin.StandInAuthentication;
import com.evvelia.atlas.standin.StandInJira;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * /browse/KEY shows an issue with its fields (CMDB fields through the field's view template), its
 * history and comments, and the transition "Start work" when its condition holds.
 * /secure/EditIssue.jspa?key=KEY edits the fields (CMDB fields through the edit template); saving
 * records the change log and re-indexes the issue. /secure/admin/workflow.jspa configures the
 * transition's condition, validator and post-function through their factories.
 * /secure/WorkflowTransition.jspa runs the transition: condition, validator, post-function.
 */
class JiraPages extends HttpServlet {
    private static final long serialVersionUID = 1L;
    static final String TRANSITION = "Start work";
    private static final String[] MODULES = {"condition", "validator", "function"};
    private static final Map<String, String> TEMPLATES = new HashMap<String, String>();

    static {
        TEMPLATES.put("condition", "com/evvelia/atlas/jira/templates/workflow/validation-");
        TEMPLATES.put("validator", "com/evvelia/atlas/jira/templates/workflow/validation-");
        TEMPLATES.put("function", "com/evvelia/atlas/jira/templates/workflow/function-");
    }

    private final transient JiraHost host;
    private final transient Map<String, WorkflowPluginFactory> factories = new HashMap<String, WorkflowPluginFactory>();
    /**
     * Keeps at most one argument map per module kind, for the single transition. A Jira workflow
     * keeps a list of conditions, validators and post-functions on each of its transitions.
     */
    private final transient Map<String, Map<String, Object>> moduleArgs = new ConcurrentHashMap<String, Map<String, Object>>();
    private final transient Map<String, List<String>> history = new ConcurrentHashMap<String, List<String>>();
    private final transient FieldCondition condition;
    private final transient FieldValidator validator;
    private final transient AutoFunction function;

    JiraPages(JiraHost host, WorkflowPluginFactory conditionFactory, FieldCondition condition, WorkflowPluginFactory validatorFactory,
              FieldValidator validator, WorkflowPluginFactory functionFactory, AutoFunction function) {
        this.host = host;
        factories.put("condition", conditionFactory);
        factories.put("validator", validatorFactory);
        factories.put("function", functionFactory);
        this.condition = condition;
        this.validator = validator;
        this.function = function;
    }

    private static String escape(Object text) {
        return StringEscapeUtils.escapeHtml(String.valueOf(text));
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        if (path.startsWith("/browse/")) {
            viewIssue(path.substring("/browse/".length()), response);
        } else if (path.equals("/secure/EditIssue.jspa")) {
            editIssue(request.getParameter("key"), response);
        } else if (path.equals("/secure/admin/workflow.jspa") && admin(response)) {
            configureWorkflow(response);
        } else if (!response.isCommitted()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getServletPath();
        // A post needs only a logged-in user, and no XSRF token is checked on these forms. Jira
        // does check one on its issue edit and workflow forms.
        if (StandInAuthentication.getCurrentUser() == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else if (path.equals("/secure/EditIssue.jspa")) {
            saveIssue(request, response);
        } else if (path.equals("/secure/admin/workflow.jspa") && admin(response)) {
            saveModule(request, response);
        } else if (path.equals("/secure/WorkflowTransition.jspa")) {
            transition(request.getParameter("key"), response);
        } else if (!response.isCommitted()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private boolean admin(HttpServletResponse response) throws IOException {
        if (!StandInAuthentication.isSystemAdmin(StandInAuthentication.getCurrentUser())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return false;
        }
        return true;
    }

    private void page(HttpServletResponse response, int status, String title, String body) throws IOException {
        response.setStatus(status);
        response.setContentType("text/html;charset=utf-8");
        response.getWriter().write("<html><head><title>" + escape(title) + "</title></head><body>" + body + "</body></html>");
    }

    private String render(String template, Map<String, ?> context) throws IOException {
        StringWriter writer = new StringWriter();
        ((TemplateRenderer) host.templateRenderer).render(template, new HashMap<String, Object>(context), writer);
        return writer.toString();
    }

    private Map<String, Object> fieldContext(StandInJira.JiraIssue issue, CustomField field) {
        // Null is passed for the field layout item, which Jira supplies when it renders a field.
        Map<String, Object> context = ((D42JiraConnectorField) field.getCustomFieldType()).getVelocityParameters(issue, field, null);
        context.put("customField", field);
        context.put("issue", issue);
        context.put("baseurl", host.getBaseUrl());
        return context;
    }

    private boolean conditionHolds(StandInJira.JiraIssue issue) throws WorkflowException {
        Map<String, Object> args = moduleArgs.get("condition");
        return args == null || condition.passesCondition(transientVars(issue), args, null);
    }

    private static Map<String, Object> transientVars(StandInJira.JiraIssue issue) {
        // Only the issue is put in the transient variables, and callers pass null for the property
        // set. Jira's workflow engine also supplies entries such as the original issue and the
        // workflow entry.
        Map<String, Object> transientVars = new HashMap<String, Object>();
        transientVars.put("issue", issue);
        return transientVars;
    }

    private void viewIssue(String key, HttpServletResponse response) throws IOException {
        StandInJira.JiraIssue issue = host.jira.getIssue(key);
        if (issue == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        StringBuilder body = new StringBuilder("<h1>" + escape(key + ": " + issue.getSummary()) + "</h1><p>Status: <span id=\"status\">"
                + escape(issue.getStatus().getSimpleStatus().getName()) + "</span></p><table>");
        for (CustomField field : host.jira.getCustomFieldObjects()) {
            Object value = issue.getCustomFieldValue(field);
            body.append("<tr><th>").append(escape(field.getName())).append("</th><td id=\"").append(field.getId()).append("\">")
                    .append(field.getCustomFieldType() instanceof D42JiraConnectorField
                            ? render("com/evvelia/atlas/jira/templates/customfield/view-d42.vm", fieldContext(issue, field))
                            : value == null ? "" : escape(value))
                    .append("</td></tr>");
        }
        body.append("</table><h2>History</h2><ul id=\"history\">");
        for (String change : history.getOrDefault(key, new CopyOnWriteArrayList<String>())) {
            body.append("<li>").append(escape(change)).append("</li>");
        }
        body.append("</ul><h2>Comments</h2><ul id=\"comments\">");
        for (String comment : issue.getComments()) {
            body.append("<li>").append(escape(comment)).append("</li>");
        }
        body.append("</ul><p><a href=\"/secure/EditIssue.jspa?key=").append(escape(key)).append("\">Edit</a></p>");
        try {
            body.append(conditionHolds(issue)
                    ? "<form method=\"post\" action=\"/secure/WorkflowTransition.jspa\"><input type=\"hidden\" name=\"key\" value=\""
                    + escape(key) + "\"/><button type=\"submit\" id=\"transition\">" + TRANSITION + "</button></form>"
                    : "<p id=\"transition-hidden\">" + TRANSITION + " is not available.</p>");
        } catch (WorkflowException e) {
            body.append("<p>").append(escape(e.getMessage())).append("</p>");
        }
        page(response, HttpServletResponse.SC_OK, key, body.toString());
    }

    private void editIssue(String key, HttpServletResponse response) throws IOException {
        StandInJira.JiraIssue issue = host.jira.getIssue(key);
        if (issue == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        StringBuilder body = new StringBuilder("<h1>Edit " + escape(key) + "</h1><form method=\"post\" action=\"/secure/EditIssue.jspa\">"
                + "<input type=\"hidden\" name=\"key\" value=\"" + escape(key) + "\"/>");
        for (CustomField field : host.jira.getCustomFieldObjects()) {
            Object value = issue.getCustomFieldValue(field);
            body.append("<div><label>").append(escape(field.getName())).append("</label> ")
                    .append(field.getCustomFieldType() instanceof D42JiraConnectorField
                            ? render("com/evvelia/atlas/jira/templates/customfield/edit-d42.vm", fieldContext(issue, field))
                            : "<input name=\"" + field.getId() + "\" value=\"" + (value == null ? "" : escape(value)) + "\"/>")
                    .append("</div>");
        }
        page(response, HttpServletResponse.SC_OK, "Edit " + key, body.append("<button type=\"submit\">Update</button></form>").toString());
    }

    /**
     * Stores each posted field value, records a change log line per changed CMDB field, and
     * re-indexes the issue.
     */
    private void saveIssue(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String key = request.getParameter("key");
        StandInJira.JiraIssue issue = host.jira.getIssue(key);
        if (issue == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        for (CustomField field : host.jira.getCustomFieldObjects()) {
            String posted = request.getParameter(field.getId());
            if (posted == null) {
                continue;
            }
            String value = posted.trim().isEmpty() ? null : posted.trim();
            Object old = issue.getCustomFieldValue(field);
            if (value == null ? old != null : !value.equals(old)) {
                // Only CMDB field changes enter the history, whereas Jira's change history records
                // every edited field.
                if (field.getCustomFieldType() instanceof D42JiraConnectorField) {
                    D42JiraConnectorField type = (D42JiraConnectorField) field.getCustomFieldType();
                    history.computeIfAbsent(key, k -> new CopyOnWriteArrayList<String>()).add(field.getName() + ": "
                            + (old == null ? "" : type.getChangelogValue(field, old.toString())) + " -> "
                            + (value == null ? "" : type.getChangelogValue(field, value)));
                }
                issue.setCustomFieldValue(field, value);
            }
        }
        host.search.reindex(issue);
        response.sendRedirect("/browse/" + key);
    }

    /**
     * The module's stored arguments as the host hands them to factories: in its descriptor. Null
     * when the module is not configured.
     */
    @SuppressWarnings("unchecked")
    private AbstractDescriptor descriptor(String module) {
        Map<String, Object> args = moduleArgs.get(module);
        if (args == null) {
            return null;
        }
        AbstractDescriptor descriptor;
        if ("condition".equals(module)) {
            descriptor = new ConditionDescriptor();
            ((ConditionDescriptor) descriptor).getArgs().putAll(args);
        } else if ("validator".equals(module)) {
            descriptor = new ValidatorDescriptor();
            ((ValidatorDescriptor) descriptor).getArgs().putAll(args);
        } else {
            descriptor = new FunctionDescriptor();
            ((FunctionDescriptor) descriptor).getArgs().putAll(args);
        }
        return descriptor;
    }

    private void configureWorkflow(HttpServletResponse response) throws IOException {
        StringBuilder body = new StringBuilder("<h1>Workflow: transition " + TRANSITION + "</h1>");
        for (String module : MODULES) {
            AbstractDescriptor descriptor = descriptor(module);
            WorkflowPluginFactory factory = factories.get(module);
            body.append("<h2>").append(module).append("</h2><div id=\"").append(module).append("-view\">")
                    .append(descriptor == null ? "(none)" : render(TEMPLATES.get(module) + "view.vm", factory.getVelocityParams("view", descriptor)))
                    .append("</div><form method=\"post\" action=\"/secure/admin/workflow.jspa\"><input type=\"hidden\" name=\"module\" value=\"")
                    .append(module).append("\"/>")
                    .append(render(TEMPLATES.get(module) + "input.vm", factory.getVelocityParams("input-parameters", descriptor)))
                    .append("<button type=\"submit\">Save</button> <button type=\"submit\" name=\"remove\" value=\"true\">Remove</button></form>");
        }
        page(response, HttpServletResponse.SC_OK, "Workflow", body.toString());
    }

    /**
     * Stores the arguments the module's factory makes of the posted form.
     */
    private void saveModule(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String module = request.getParameter("module");
        WorkflowPluginFactory factory = factories.get(module);
        if (factory == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        if ("true".equals(request.getParameter("remove"))) {
            moduleArgs.remove(module);
        } else {
            Map<String, Object> form = new LinkedHashMap<String, Object>(request.getParameterMap());
            form.remove("module");
            moduleArgs.put(module, new LinkedHashMap<String, Object>(factory.getDescriptorParams(form)));
        }
        response.sendRedirect("/secure/admin/workflow.jspa");
    }

    private void transition(String key, HttpServletResponse response) throws IOException {
        StandInJira.JiraIssue issue = host.jira.getIssue(key);
        if (issue == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try {
            if (!conditionHolds(issue)) {
                page(response, HttpServletResponse.SC_FORBIDDEN, key, "<p id=\"error\">" + TRANSITION + " is not available.</p>");
                return;
            }
            if (moduleArgs.containsKey("validator")) {
                validator.validate(transientVars(issue), moduleArgs.get("validator"), null);
            }
            if (moduleArgs.containsKey("function")) {
                function.execute(transientVars(issue), moduleArgs.get("function"), null);
            }
        } catch (InvalidInputException e) {
            page(response, HttpServletResponse.SC_BAD_REQUEST, key, "<p id=\"error\">" + escape(e.getMessage()) + "</p><p>"
                    + escape(e.getErrors()) + "</p>");
            return;
        } catch (WorkflowException e) {
            page(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, key, "<p id=\"error\">" + escape(e.getMessage()) + "</p>");
            return;
        }
        // Only the status changes here. No comment, change history entry or issue event comes from
        // the transition, unlike Jira's built-in post-functions.
        issue.setStatusName("In Progress");
        host.search.reindex(issue);
        response.sendRedirect("/browse/" + key);
    }

    static List<String> pathsServed() {
        return java.util.Arrays.asList("/browse/*", "/secure/EditIssue.jspa", "/secure/admin/workflow.jspa", "/secure/WorkflowTransition.jspa");
    }
}
