// Stand-in for the host platform: an open transaction; closing it commits unless it was marked for rollback.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final boolean owner;
    private boolean rollback;

    TXHandle(boolean owner) {
        this.owner = owner;
    }

    public void markRollback() {
        rollback = true;
        TX.markRollback();
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        TX.end(this, owner);
    }
}
