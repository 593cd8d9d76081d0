// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Tax org to accounting org relations ({@value #ENTITY}): fields {@code taxorg}, {@code accountorg}
 * (org ids), {@code isdefault}, {@code effectivedate}, {@code expirydate} (null = open).
 */
public class OrgRelationDataServiceHelper {
    public static final String ENTITY = "bdtaxr_org_relation";

    /** The relation rows of the tax orgs in force somewhere in [from, to] (no date given: all). */
    public static List<DynamicObject> relations(List<Long> taxOrgIds, Date from, Date to) {
        List<DynamicObject> out = new ArrayList<>();
        if (taxOrgIds == null || taxOrgIds.isEmpty()) {
            return out;
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "taxorg,accountorg,isdefault,effectivedate,expirydate",
                new QFilter[]{new QFilter("taxorg", "in", taxOrgIds)})) {
            Date start = row.getDate("effectivedate");
            Date end = row.getDate("expirydate");
            if ((start != null && to != null && start.after(to)) || (end != null && from != null && end.before(from))) {
                continue;
            }
            out.add(row);
        }
        return out;
    }

    public static TaxResult<List<Long>> getAccountingOrgIdByTaxcOrgId(long taxOrgId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : relations(Collections.singletonList(taxOrgId), null, null)) {
            if (!ids.contains(row.getLong("accountorg"))) {
                ids.add(row.getLong("accountorg"));
            }
        }
        return TaxResult.ok(ids);
    }

    /** The default accounting org of the tax org (the first related one when none is flagged), or null. */
    public static TaxResult<Long> getDefaultAccountingOrgIdByTaxcOrgId(Long taxOrgId) {
        Long first = null;
        for (DynamicObject row : relations(Collections.singletonList(taxOrgId), null, null)) {
            if (row.getBoolean("isdefault")) {
                return TaxResult.ok(row.getLong("accountorg"));
            }
            if (first == null) {
                first = row.getLong("accountorg");
            }
        }
        return TaxResult.ok(first);
    }

    /** {"success": true, "data": [{orgId, isDefault}...]}; onlyValid keeps the relations in force today. */
    public static Map<String, Object> getOrgRelationTaxToAccount(long taxOrgId, boolean onlyValid) {
        Date today = onlyValid ? new Date() : null;
        List<HashMap<String, Object>> data = new ArrayList<>();
        for (DynamicObject row : relations(Collections.singletonList(taxOrgId), today, today)) {
            HashMap<String, Object> org = new HashMap<>();
            org.put("orgId", row.getLong("accountorg"));
            org.put("isDefault", row.getBoolean("isdefault"));
            data.add(org);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
