// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.jira.jql.builder;

public final class ConditionBuilder {
    private final JqlClauseBuilder clauseBuilder;
    private final String field;

    ConditionBuilder(JqlClauseBuilder clauseBuilder, String field) {
        this.clauseBuilder = clauseBuilder;
        this.field = field;
    }

    public JqlClauseBuilder like(String value) {
        return clauseBuilder.addCondition(field, "~", value);
    }

    public JqlClauseBuilder like(Long value) {
        return clauseBuilder.addCondition(field, "~", value);
    }
}
