// Stand-in for the platform's transaction handle: a rollback puts the store back as it was when the
// transaction began.
package kd.bos.db.tx;

import java.util.List;
import java.util.Map;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class TXHandle implements AutoCloseable {
    private final Map<String, List<DynamicObject>> before = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(before);
            Host.log("rolled back");
        }
    }
}
