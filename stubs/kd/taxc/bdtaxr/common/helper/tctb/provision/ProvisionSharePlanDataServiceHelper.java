// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Provision share plans ({@value #ENTITY}): header {@code taxsystem} (id), {@code effectivedate},
 * {@code expirydate} (null = open); entry {@code orgentity} ({@code org}); entry {@code ruleentity}
 * ({@code taxcategory} id, {@code rule} = id of an itp_proviston_plan with enable, cycle,
 * isdimprovision, provisiondimension). A query gives one flat row per matching org and rule row,
 * with the properties {@code id, orgentity.org, ruleentity.rule, ruleentity.taxcategory,
 * ruleentity.rule.enable/.cycle/.isdimprovision/.provisiondimension}.
 */
public class ProvisionSharePlanDataServiceHelper {
    public static final String ENTITY = "itp_proviston_shareplan";
    private static final String PLAN = "itp_proviston_plan";
    private static final String[] RULE_FIELDS = {"enable", "cycle", "isdimprovision", "provisiondimension"};

    public static TaxResult<DynamicObjectCollection> queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
            List<Long> orgIds, Long taxCategoryId, Long taxSystemId, Date from, Date to) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (orgIds == null || orgIds.isEmpty()) {
            return TaxResult.ok(rows);
        }
        QFilter filter = new QFilter("taxsystem", "=", taxSystemId);
        for (DynamicObject plan : BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{filter})) {
            Date start = plan.getDate("effectivedate");
            Date end = plan.getDate("expirydate");
            if ((start != null && to != null && start.after(to)) || (end != null && from != null && end.before(from))) {
                continue;
            }
            for (DynamicObject orgRow : plan.getDynamicObjectCollection("orgentity")) {
                long org = orgRow.getLong("org.id");
                if (!orgIds.contains(org)) {
                    continue;
                }
                for (DynamicObject ruleRow : plan.getDynamicObjectCollection("ruleentity")) {
                    if (taxCategoryId != null && ruleRow.getLong("taxcategory.id") != taxCategoryId) {
                        continue;
                    }
                    rows.add(row(plan, org, ruleRow));
                }
            }
        }
        return TaxResult.ok(rows);
    }

    private static DynamicObject row(DynamicObject plan, long org, DynamicObject ruleRow) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(ENTITY));
        long ruleId = ruleRow.getLong("rule.id");
        row.set("id", plan.getPkValue());
        row.set("orgentity.org", org);
        row.set("ruleentity.taxcategory", ruleRow.getLong("taxcategory.id"));
        row.set("ruleentity.rule", ruleId);
        DynamicObject rule = QueryServiceHelper.queryOne(PLAN, "enable,cycle,isdimprovision,provisiondimension",
                new QFilter[]{new QFilter("id", "=", ruleId)});
        for (String f : RULE_FIELDS) {
            row.set("ruleentity.rule." + f, rule == null ? null : rule.get(f));
        }
        return row;
    }
}
