// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Relief ratio of a stamp-tax amount (relief = payable x ratio): 1 for a full exemption
 * (deduction type "mz"); otherwise 0.5 for a small low-profit enterprise (isXxwlqy "true" or "1",
 * the halving of the small-enterprise policy); otherwise 0.
 */
public class DiscountHelper {
    public static final String FULL_EXEMPTION = "mz";
    private static final BigDecimal HALF = new BigDecimal("0.5");

    public static BigDecimal calculateDiscountRate(String deductionType, String isXxwlqy) {
        if (FULL_EXEMPTION.equals(deductionType)) {
            return BigDecimal.ONE;
        }
        if ("true".equals(isXxwlqy) || "1".equals(isXxwlqy)) {
            return HALF;
        }
        return BigDecimal.ZERO;
    }

    /** The same for a deduction code record (its field deductiontype); none: no deduction type. */
    public static BigDecimal calculateDiscountRate(DynamicObject deductionCode, String isXxwlqy) {
        return calculateDiscountRate(deductionCode == null ? null : deductionCode.getString("deductiontype"), isXxwlqy);
    }
}
