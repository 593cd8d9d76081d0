// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.mq.datasynchronize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Publishes changes of declaration data. No broker: each parameter sent is recorded, in order, in
 * {@link #SENT} (host-side: a test or run reads and clears it).
 */
public class DataSynchronizeMQSender {
    /** Host-side: the parameters sent so far. */
    public static final List<SynchronizeParam> SENT = Collections.synchronizedList(new ArrayList<>());

    public static void sendMessage(SynchronizeParam param) {
        if (param == null || param.getSbbid() == null) {
            throw new IllegalArgumentException("no declaration to synchronize");
        }
        SENT.add(param);
    }
}
