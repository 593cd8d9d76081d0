// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.helper.tctb.orgmapping;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Business dimension records mapped to a tax org ({@value #ENTITY}: {@code org}, {@code taxcategory}
 * (id), {@code bizdimensiontype} (the dimension's entity number), {@code businessid},
 * {@code effectivedate}, {@code expirydate} (null = open)).
 */
public class TaxcOrgMappingDataServiceHelper {
    public static final String ENTITY = "tctb_org_mapping";

    /** Dimension entity number to the mapped records ({bizdimensiontype, businessid}) in force in the period. */
    public static TaxResult<Map<String, List<Map<String, Object>>>> getOrgMappingByOrgIdAndCategoryId(
            Long orgId, Long taxCategoryId, Date from, Date to) {
        Map<String, List<Map<String, Object>>> map = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "bizdimensiontype,businessid,effectivedate,expirydate",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("taxcategory", "=", taxCategoryId)})) {
            Date start = row.getDate("effectivedate");
            Date end = row.getDate("expirydate");
            if ((start != null && to != null && start.after(to)) || (end != null && from != null && end.before(from))) {
                continue;
            }
            String type = row.getString("bizdimensiontype");
            if (!map.containsKey(type)) {
                map.put(type, new ArrayList<Map<String, Object>>());
            }
            Map<String, Object> record = new HashMap<>();
            record.put("bizdimensiontype", type);
            record.put("businessid", row.get("businessid"));
            map.get(type).add(record);
        }
        return TaxResult.ok(map);
    }
}
