// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;

/**
 * Taxpayer facts of an org, from its tax main record (tctb_tax_main: {@code registertype},
 * {@code isxxwlqy} = the org is a small low-profit enterprise) and its taxpayer-type change record
 * for a period ({@code taxpayertype}: "xgmnsr" small-scale, "ybnsr" general).
 * Relief policy types: "xgmnsr" (small-scale taxpayer), "gtgsh" (individual business, register
 * types 410-413), "xxwlqy" (small low-profit enterprise), "" (none).
 */
public class TaxBaseDataUtils {
    private static final List<String> GTGSH = Arrays.asList("410", "411", "412", "413");

    /** The relief policy of the org in the period; with withXxwlqy, a small low-profit enterprise counts too. */
    public static String getReliefPolicyType(Long orgId, Date skssqq, Date skssqz, boolean withXxwlqy) {
        if (orgId == null) {
            return "";
        }
        DynamicObject change = OrgChangeRecordUtil.loadChangeRecord(String.valueOf(orgId), skssqq, skssqz);
        if (change != null && "xgmnsr".equals(change.getString("taxpayertype"))) {
            return "xgmnsr";
        }
        DynamicObject taxMain = taxMain(orgId);
        if (taxMain != null && GTGSH.contains(taxMain.getString("registertype.number"))) {
            return "gtgsh";
        }
        if (withXxwlqy && "1".equals(queryQysdsXxwlqy(orgId, skssqq, skssqz, change, taxMain))) {
            return "xxwlqy";
        }
        return "";
    }

    /** "true" when the org is a small low-profit enterprise in the period, else "false". */
    public static String isXxwlqy(String orgId, Date skssqq, Date skssqz) {
        if (orgId == null || orgId.trim().isEmpty()) {
            return "false";
        }
        Long id = Long.valueOf(orgId.trim());
        DynamicObject change = OrgChangeRecordUtil.loadChangeRecord(orgId.trim(), skssqq, skssqz);
        return "1".equals(queryQysdsXxwlqy(id, skssqq, skssqz, change, taxMain(id))) ? "true" : "false";
    }

    /**
     * Whether the org counts as a small low-profit enterprise for the income tax in the period:
     * "1" yes, "0" no, "" unknown (no taxpayer-type record for the period, or no tax main record).
     * A small-scale taxpayer is not assessed ("0").
     */
    public static String queryQysdsXxwlqy(Long orgId, Date skssqq, Date skssqz, DynamicObject changeRecord, DynamicObject taxMain) {
        if (changeRecord == null || taxMain == null) {
            return "";
        }
        if ("xgmnsr".equals(changeRecord.getString("taxpayertype"))) {
            return "0";
        }
        return checkXxwlqyByTaxMainInfo(taxMain);
    }

    /** "1" when the tax main record marks the org a small low-profit enterprise (isxxwlqy), else "0". */
    public static String checkXxwlqyByTaxMainInfo(DynamicObject taxMain) {
        if (taxMain == null) {
            return "0";
        }
        Object flag = taxMain.get("isxxwlqy");
        return Boolean.TRUE.equals(flag) || "1".equals(String.valueOf(flag)) || "true".equals(String.valueOf(flag)) ? "1" : "0";
    }

    /** The orgs whose usable tax main record has the tax card of the tax type ("yhs" stamp tax, "hjbhs" environmental tax). */
    public static List<Long> filterEnableOrgsByTaxType(List<Long> orgIds, String taxType) {
        List<Long> enabled = new ArrayList<>();
        if (orgIds == null) {
            return enabled;
        }
        for (Long orgId : orgIds) {
            TaxResult<Boolean> r;
            if ("yhs".equals(taxType)) {
                r = TaxcMainDataServiceHelper.isTaxcMainYhsEnableByOrgId(orgId);
            } else if ("hjbhs".equals(taxType) || "hbs".equals(taxType)) {
                r = TaxcMainDataServiceHelper.isTaxcMainHjbhsEnableByOrgId(orgId);
            } else {
                throw new IllegalArgumentException("unknown tax type " + taxType);
            }
            if (r.isSuccess() && Boolean.TRUE.equals(r.getData())) {
                enabled.add(orgId);
            }
        }
        return enabled;
    }

    private static DynamicObject taxMain(Long orgId) {
        TaxResult<DynamicObject> r = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        return r.isSuccess() ? r.getData() : null;
    }
}
