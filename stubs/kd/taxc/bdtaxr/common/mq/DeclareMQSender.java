// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Publishes declaration messages. No broker: each message is recorded, in order, in
 * {@link #SENT} (host-side: a test or run reads and clears it).
 */
public class DeclareMQSender {
    /** Host-side: the messages sent so far (keys entity, id, org, billno, skssqq, skssqz, date, type, event). */
    public static final List<Map<String, Object>> SENT = Collections.synchronizedList(new ArrayList<>());

    /** A message about the declaration with the date of the event (e.g. the pay date). */
    public static void sendMQ(DynamicObject declare, Date date, String type, String event) {
        Map<String, Object> msg = message(declare, type, event);
        msg.put("skssqq", declare.getDate("skssqq"));
        msg.put("skssqz", declare.getDate("skssqz"));
        msg.put("date", date);
        SENT.add(msg);
    }

    /** A message to refresh the taxable list for the declaration's org and the period. */
    public static void sendTaxableListMQ(DynamicObject declare, Date skssqq, Date skssqz, String type, String event) {
        Map<String, Object> msg = message(declare, type, event);
        msg.put("skssqq", skssqq);
        msg.put("skssqz", skssqz);
        SENT.add(msg);
    }

    private static Map<String, Object> message(DynamicObject declare, String type, String event) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("entity", declare.getDataEntityType().getName());
        msg.put("id", declare.getPkValue());
        Object org = declare.get("org");
        msg.put("org", org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org);
        msg.put("billno", declare.get("billno"));
        msg.put("type", type);
        msg.put("event", event);
        return msg;
    }
}
