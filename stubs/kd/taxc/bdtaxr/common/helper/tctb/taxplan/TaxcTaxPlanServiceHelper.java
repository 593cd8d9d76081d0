// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.helper.tctb.taxplan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Tax calculation plans of orgs ({@value #ENTITY}: {@code org}, {@code taxtype} (tax category id),
 * {@code taxdimension} (text, "1" = by tax type), {@code enable}). Rows carry id, org,
 * taxtype.id, taxdimension and enable.
 */
public class TaxcTaxPlanServiceHelper {
    public static final String ENTITY = "tctb_tax_plan";

    public static TaxResult<List<DynamicObject>> queryTaxPlanByOrgIdAndTaxcategorys(Long orgId, List<Long> taxCategoryIds) {
        List<DynamicObject> rows = new ArrayList<>();
        if (taxCategoryIds != null && !taxCategoryIds.isEmpty()) {
            rows.addAll(QueryServiceHelper.query(ENTITY, "id,org,taxtype.id,taxdimension,enable",
                    new QFilter[]{new QFilter("org", "=", orgId), new QFilter("taxtype", "in", taxCategoryIds)}));
        }
        return TaxResult.ok(rows);
    }

    public static TaxResult<List<DynamicObject>> queryTaxPlanByOrgIdAndTaxcategory(long orgId, Long taxCategoryId) {
        return queryTaxPlanByOrgIdAndTaxcategorys(orgId, Collections.singletonList(taxCategoryId));
    }
}
