// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Null-safe arithmetic on numbers given as any object (BigDecimal, Number or text): null and blank
 * count as zero. Rounding is half-up unless a rounding mode is given.
 */
public class BigDecimalUtil {

    /** The value as a BigDecimal (as the platform's typed getters read it); null or blank is zero. */
    public static BigDecimal toBigDecimal(Object value) {
        BigDecimal d = DynamicObject.toDecimal(value);
        return d == null ? BigDecimal.ZERO : d;
    }

    public static BigDecimal setScale(Object value, int scale) {
        return toBigDecimal(value).setScale(scale, RoundingMode.HALF_UP);
    }

    public static BigDecimal addObject(Object a, Object b) {
        return toBigDecimal(a).add(toBigDecimal(b));
    }

    public static BigDecimal subtractObject(Object a, Object b) {
        return toBigDecimal(a).subtract(toBigDecimal(b));
    }

    public static BigDecimal subtractObject(Object a, Object b, int scale) {
        return setScale(subtractObject(a, b), scale);
    }

    public static BigDecimal multiplyObject(Object a, Object b, int scale) {
        return multiplyObject(a, b, scale, BigDecimal.ROUND_HALF_UP);
    }

    public static BigDecimal multiplyObject(Object a, Object b, int scale, int roundingMode) {
        return toBigDecimal(a).multiply(toBigDecimal(b)).setScale(scale, RoundingMode.valueOf(roundingMode));
    }

    /** a / b at the scale, or null when b is zero. */
    public static BigDecimal divideObject(Object a, Object b, int scale) {
        BigDecimal divisor = toBigDecimal(b);
        if (divisor.signum() == 0) {
            return null;
        }
        return toBigDecimal(a).divide(divisor, scale, RoundingMode.HALF_UP);
    }

    /** The larger; a null one is ignored. */
    public static BigDecimal max(BigDecimal a, BigDecimal b) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        return a.compareTo(b) >= 0 ? a : b;
    }

    /** The smaller; a null one is ignored. */
    public static BigDecimal min(BigDecimal a, BigDecimal b) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        return a.compareTo(b) <= 0 ? a : b;
    }

    /** The number in the DecimalFormat pattern. */
    public static String format(Object value, String pattern) {
        return new DecimalFormat(pattern).format(toBigDecimal(value));
    }

    /** The sum of the field over the objects; zero for none (or null). */
    public static BigDecimal sumDynamicObjectAmount(Collection<? extends DynamicObject> objects, String field) {
        BigDecimal sum = BigDecimal.ZERO;
        if (objects != null) {
            for (DynamicObject o : objects) {
                sum = sum.add(toBigDecimal(o.get(field)));
            }
        }
        return sum;
    }
}
