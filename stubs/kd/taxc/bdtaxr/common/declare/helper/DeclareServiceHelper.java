// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.declare.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Numbers and ids of declarations. A bill number is "SBB" + yyyyMMdd + a 5-digit sequence, the
 * next after the highest number of the day among the entity's stored bills and the numbers
 * already given out.
 */
public class DeclareServiceHelper {
    private static final Map<String, Long> LAST = new HashMap<>();

    public static synchronized String generateSBBNo(String entityId) {
        String prefix = "SBB" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        long max = LAST.containsKey(entityId + prefix) ? LAST.get(entityId + prefix) : 0L;
        for (DynamicObject row : QueryServiceHelper.query(entityId, "billno", new QFilter[0])) {
            String no = row.getString("billno");
            if (no != null && no.startsWith(prefix) && no.substring(prefix.length()).matches("\\d+")) {
                max = Math.max(max, Long.parseLong(no.substring(prefix.length())));
            }
        }
        LAST.put(entityId + prefix, max + 1);
        return prefix + String.format("%05d", max + 1);
    }

    /** The bill number of a new declaration of the entity (the record and org take no part in the rule). */
    public static String generateSBBNo(String entityId, DynamicObject dataEntity, String orgId) {
        return generateSBBNo(entityId);
    }

    public static Long generateSBBId(String entityId) {
        return MemStore.nextId();
    }
}
