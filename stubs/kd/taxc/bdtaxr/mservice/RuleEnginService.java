// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Turns a fetched amount into the amount a rule counts. Direction "2" or "-1" (negative) turns the
 * sign; data types "jsflqs" and "yjjsflqs" (price-tax separation) take the VAT out:
 * amount / (1 + rate). A rate above 1 is read as a percentage.
 */
public class RuleEnginService {
    public BigDecimal getAmount(BigDecimal amount, String direction, String datatype, BigDecimal vatRate) {
        BigDecimal value = signed(amount, direction);
        if ("jsflqs".equals(datatype) || "yjjsflqs".equals(datatype)) {
            value = separate(value, vatRate);
        }
        return value;
    }

    /** For land VAT prepayment: "yjjsflqs" separates with the prepayment VAT rate, others as getAmount. */
    public BigDecimal getLvtYzAmount(BigDecimal amount, String direction, String datatype, BigDecimal vatRate, BigDecimal yzVatRate) {
        if ("yjjsflqs".equals(datatype)) {
            return separate(signed(amount, direction), yzVatRate);
        }
        return getAmount(amount, direction, datatype, vatRate);
    }

    private static BigDecimal signed(BigDecimal amount, String direction) {
        BigDecimal value = amount == null ? BigDecimal.ZERO : amount;
        return "2".equals(direction) || "-1".equals(direction) ? value.negate() : value;
    }

    private static BigDecimal separate(BigDecimal value, BigDecimal rate) {
        if (rate == null || rate.signum() == 0) {
            return value;
        }
        BigDecimal r = rate.compareTo(BigDecimal.ONE) > 0 ? rate.movePointLeft(2) : rate;
        return value.divide(BigDecimal.ONE.add(r), 2, RoundingMode.HALF_UP);
    }
}
