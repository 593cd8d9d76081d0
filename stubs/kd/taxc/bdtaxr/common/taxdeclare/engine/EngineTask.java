// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;

/** Collects what engine tasks computed. */
public class EngineTask {
    /** Waits for every future and flattens the results (a record, or a collection of records). */
    public static List<DynamicObject> getFutureList(List<Future<Object>> futures) {
        List<DynamicObject> out = new ArrayList<>();
        if (futures == null) {
            return out;
        }
        for (Future<Object> future : futures) {
            Object result;
            try {
                result = future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
            }
            if (result instanceof DynamicObject) {
                out.add((DynamicObject) result);
            } else if (result instanceof Collection) {
                for (Object o : (Collection<?>) result) {
                    if (o instanceof DynamicObject) {
                        out.add((DynamicObject) o);
                    }
                }
            }
        }
        return out;
    }
}
