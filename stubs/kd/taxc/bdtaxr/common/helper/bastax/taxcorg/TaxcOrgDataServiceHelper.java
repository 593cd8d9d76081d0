// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** The tax org record (bastax_taxorg) of an org, found by its {@code org} field. */
public class TaxcOrgDataServiceHelper {
    public static TaxResult<DynamicObject> queryTaxcOrgByOrgId(Long orgId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("bastax_taxorg", "id",
                new QFilter[]{new QFilter("org", "=", orgId)});
        return rows.length == 0 ? TaxResult.<DynamicObject>fail("no tax org record for org " + orgId) : TaxResult.ok(rows[0]);
    }
}
