// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Runs tasks. The callers wait for every result at once, so each part is run here, in order, in
 * the caller's thread (its transaction and context included); the futures are already done. A
 * part that throws gives a future whose get() throws ExecutionException.
 */
public class ThreadPoolsService {
    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    /** One future per part of the task, holding the part's result. */
    public <V> List<Future<Object>> submitReturnFuture(Task<V> task) {
        List<Future<Object>> futures = new ArrayList<>();
        for (V part : task.getValue()) {
            FutureTask<Object> f = new FutureTask<>(() -> task.executor(part));
            f.run();
            futures.add(f);
        }
        return futures;
    }
}
