// Stand-in for the host's transaction template: runs the callback, one at a time.
package com.evvelia.atlas.standin;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

public class StandInTransactionTemplate implements TransactionTemplate {

    @Override
    public synchronized <T> T execute(TransactionCallback<T> action) {
        return action.doInTransaction();
    }
}
