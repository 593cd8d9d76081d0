// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;

/** Batch licence check: org id to "not licensed" (FALSE would mean licensed). No org is licensed. */
public class TaxcLicenseCheckDataServiceHelper {
    public static TaxResult<Map<Long, Boolean>> checkBatch(List<Long> orgIds, String appId) {
        Map<Long, Boolean> result = new LinkedHashMap<>();
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                result.put(orgId, Boolean.TRUE);
            }
        }
        return TaxResult.ok(result);
    }
}
