// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.taxdeclare.draft.org;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Taxpayer-type change records of orgs ({@value #ENTITY}: {@code org}, {@code taxpayertype}
 * (e.g. "ybnsr", "xgmnsr"), {@code taxstartdate}, {@code taxenddate} (null = open)).
 */
public class OrgChangeRecordUtil {
    public static final String ENTITY = "bdtaxr_org_change_record";

    /** The record in force in [start, end] that began last, or null. */
    public static DynamicObject loadChangeRecord(String orgId, Date start, Date end) {
        if (orgId == null || orgId.trim().isEmpty()) {
            return null;
        }
        DynamicObject found = null;
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,org,taxpayertype,taxstartdate,taxenddate",
                new QFilter[]{new QFilter("org", "=", Long.valueOf(orgId.trim()))})) {
            Date from = row.getDate("taxstartdate");
            Date to = row.getDate("taxenddate");
            if ((from != null && end != null && from.after(end)) || (to != null && start != null && to.before(start))) {
                continue;
            }
            if (found == null || (from != null && (found.getDate("taxstartdate") == null || from.after(found.getDate("taxstartdate"))))) {
                found = row;
            }
        }
        return found;
    }
}
