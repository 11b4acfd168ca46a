// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;

public final class JqlQueryBuilder {
    private final JqlClauseBuilder clauseBuilder = new JqlClauseBuilder();

    private JqlQueryBuilder() {
    }

    public static JqlQueryBuilder newBuilder() {
        return new JqlQueryBuilder();
    }

    public JqlClauseBuilder where() {
        return clauseBuilder;
    }

    public Query buildQuery() {
        final String whereClause = clauseBuilder.toString();
        // The where clause here is plain JQL text, whereas Jira's Query returns a Clause object.
        return new Query() {
            public Object getWhereClause() {
                return whereClause;
            }

            @Override
            public String toString() {
                return whereClause;
            }
        };
    }
}
