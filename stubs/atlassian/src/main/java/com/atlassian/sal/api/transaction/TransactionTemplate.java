// Stand-in for the host API (not the host's code): only the members this project calls.
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {
    <T> T execute(TransactionCallback<T> action);
}
