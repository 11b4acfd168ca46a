// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.jira.jql.builder;

/**
 * Builds clauses joined with AND, rendered as JQL text such as: cf[10000] ~ "Device" AND cf[10000] ~ "7".
 */
public final class JqlClauseBuilder {
    private final StringBuilder jql = new StringBuilder();

    JqlClauseBuilder() {
    }

    public ConditionBuilder customField(Long customFieldId) {
        return new ConditionBuilder(this, "cf[" + customFieldId + "]");
    }

    public JqlClauseBuilder and() {
        jql.append(" AND ");
        return this;
    }

    JqlClauseBuilder addCondition(String field, String operator, Object value) {
        jql.append(field).append(' ').append(operator).append(" \"")
                .append(String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        return this;
    }

    @Override
    public String toString() {
        return jql.toString();
    }
}
