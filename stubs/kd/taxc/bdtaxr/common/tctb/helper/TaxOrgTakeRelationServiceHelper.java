// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;

/** The accounting orgs that tax orgs take in a period, from the org relations in force then. */
public class TaxOrgTakeRelationServiceHelper {
    public static List<Long> getOrgTakeRelation(List<Long> taxOrgIds, Date from, Date to) {
        List<Long> out = new ArrayList<>();
        for (DynamicObject row : OrgRelationDataServiceHelper.relations(taxOrgIds, from, to)) {
            if (!out.contains(row.getLong("accountorg"))) {
                out.add(row.getLong("accountorg"));
            }
        }
        return out;
    }

    /** Tax org id (as text) to the accounting orgs it takes in the period; every tax org gets a list. */
    public static Map<String, List<Long>> getOrgRelationMapByTaxOrgs(List<Long> taxOrgIds, Date from, Date to) {
        Map<String, List<Long>> map = new LinkedHashMap<>();
        if (taxOrgIds == null) {
            return map;
        }
        for (Long taxOrg : taxOrgIds) {
            map.put(String.valueOf(taxOrg), new ArrayList<Long>());
        }
        for (DynamicObject row : OrgRelationDataServiceHelper.relations(taxOrgIds, from, to)) {
            List<Long> list = map.get(row.getString("taxorg"));
            if (list != null && !list.contains(row.getLong("accountorg"))) {
                list.add(row.getLong("accountorg"));
            }
        }
        return map;
    }
}
