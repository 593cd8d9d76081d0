// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;

/**
 * Bill numbers from a per-entity counter: the entity number without its app prefix, upper case,
 * then a dash and a six-digit sequence (tcret_yhs_tax_account -> YHSTAXACCOUNT-000001). A number
 * already held by a stored record of the entity (billno or number) is skipped.
 */
public class CodeRuleServiceHelper {

    private static final Map<String, Integer> COUNTERS = new HashMap<>();

    /**
     * Ignores dataEntity and orgId, which the platform uses to pick the entity's configured code
     * rule.
     */
    public static synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        int underscore = entityNumber.indexOf('_');
        String prefix = (underscore >= 0 ? entityNumber.substring(underscore + 1) : entityNumber)
                .replace("_", "").toUpperCase();
        Integer last = COUNTERS.get(entityNumber);
        int next = last == null ? 1 : last + 1;
        String number = String.format("%s-%06d", prefix, next);
        while (taken(entityNumber, number)) {
            next++;
            number = String.format("%s-%06d", prefix, next);
        }
        COUNTERS.put(entityNumber, next);
        return number;
    }

    private static boolean taken(String entityNumber, String number) {
        for (DynamicObject o : MemStore.rows(entityNumber)) {
            if (number.equals(o.getString("billno")) || number.equals(o.getString("number"))) {
                return true;
            }
        }
        return false;
    }
}
