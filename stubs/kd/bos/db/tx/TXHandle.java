// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.db.tx;

import kd.bos.host.MemStore;

/** A handle on a transaction; markRollback restores the store to the transaction's begin. */
public class TXHandle implements AutoCloseable {
    static final class Tx {
        final Object snapshot;

        Tx(Object snapshot) {
            this.snapshot = snapshot;
        }
    }

    private final Tx tx;
    private final boolean owner;

    TXHandle(Tx tx, boolean owner) {
        this.tx = tx;
        this.owner = owner;
    }

    public void markRollback() {
        MemStore.restore(MemStore.copyOf(tx.snapshot));
    }

    @Override
    public void close() {
        if (owner) {
            TX.end(tx);
        }
    }
}
