// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.host.MemStore;

/**
 * Transactions over the in-memory store, per thread. {@link #required()} joins the running
 * transaction (or begins one); {@link #requiresNew()} always begins one. A rollback restores the
 * store to the state at the begin of the transaction.
 */
public class TX {
    private static final ThreadLocal<Deque<TXHandle.Tx>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        TXHandle.Tx running = STACK.get().peek();
        return running != null ? new TXHandle(running, false) : begin();
    }

    public static TXHandle requiresNew() {
        return begin();
    }

    private static TXHandle begin() {
        TXHandle.Tx tx = new TXHandle.Tx(MemStore.snapshot());
        STACK.get().push(tx);
        return new TXHandle(tx, true);
    }

    static void end(TXHandle.Tx tx) {
        STACK.get().remove(tx);
    }
}
