// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/**
 * Tax orgs combined with the user's rights. The stand-in keeps no per-user org rights, so a user
 * may reach every tax org (bastax_taxorg); the lists come from the store.
 */
public class TaxcCombineDataServiceHelper {
    /** The orgs of all tax org records. */
    public static TaxResult<List<Long>> queryTaxcOrgIdsWithPerm(Long userId) {
        LinkedHashSet<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bastax_taxorg", "org", new QFilter[0])) {
            ids.add(row.getLong("org"));
        }
        return TaxResult.ok(new ArrayList<>(ids));
    }

    /** The orgs with a usable tax main record whose tax org record is a taxpayer. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long userId) {
        List<Long> mainOrgs = TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData();
        List<Long> out = new ArrayList<>();
        if (mainOrgs.isEmpty()) {
            return TaxResult.ok(out);
        }
        for (DynamicObject row : QueryServiceHelper.query("bastax_taxorg", "org,istaxpayer",
                new QFilter[]{new QFilter("org", "in", mainOrgs)})) {
            if (row.getBoolean("istaxpayer") && !out.contains(row.getLong("org"))) {
                out.add(row.getLong("org"));
            }
        }
        return TaxResult.ok(out);
    }
}
