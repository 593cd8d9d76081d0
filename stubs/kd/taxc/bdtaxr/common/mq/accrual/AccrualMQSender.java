// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.mq.accrual;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Publishes a saved accrual draft. No broker: each draft sent is recorded, in order, in
 * {@link #SENT} (host-side: a test or run reads and clears it).
 */
public class AccrualMQSender {
    /** Host-side: the drafts sent so far. */
    public static final List<DynamicObject> SENT = Collections.synchronizedList(new ArrayList<>());

    public static void sendMQ(DynamicObject accrualDraft) {
        if (accrualDraft == null) {
            throw new IllegalArgumentException("no accrual draft to send");
        }
        SENT.add(accrualDraft);
    }
}
