// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.util.param;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * App parameters per org, read from the store: a record of {@value #ENTITY} with {@code appid}
 * (the app, e.g. "tcret"), {@code org} (the org, as object or id) and one field per parameter
 * (e.g. {@code zerodeclare}, {@code prepay}). Every parameter the module reads is a switch, so a
 * parameter that is not stored reads as false.
 */
public class SystemParamUtil {
    public static final String ENTITY = "bos_appparameter";

    /** The stored value of the parameter for the org; false when not stored. */
    public static Object getAppParameter(String appId, String key, Long orgId) {
        DynamicObject record = find(appId, orgId);
        Object value = record == null ? null : record.get(key);
        return value == null ? Boolean.FALSE : value;
    }

    /** Each org with its value of the parameter (as by getAppParameter). */
    public static Map<Long, Object> getAppParameterBatch(String appId, String key, List<Long> orgIds) {
        Map<Long, Object> values = new LinkedHashMap<>();
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                values.put(orgId, getAppParameter(appId, key, orgId));
            }
        }
        return values;
    }

    /** The switch parameter for the org: true for true, "true" or "1". */
    public static boolean getZeroDeclareParameter(String appId, String key, Long orgId) {
        Object value = getAppParameter(appId, key, orgId);
        return Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value)) || "1".equals(String.valueOf(value));
    }

    private static DynamicObject find(String appId, Long orgId) {
        if (orgId == null) {
            return null;
        }
        for (DynamicObject record : BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{new QFilter("appid", "=", appId)})) {
            Object org = record.get("org");
            Object id = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
            if (id != null && String.valueOf(orgId).equals(String.valueOf(id))) {
                return record;
            }
        }
        return null;
    }
}
