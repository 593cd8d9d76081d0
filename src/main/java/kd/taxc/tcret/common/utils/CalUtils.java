/*
 * Sums one decimal field across a list of rows, returning zero for a null list and skipping null
 * values. For example, 1.50, null and 2.25 give 3.75.
 */
package kd.taxc.tcret.common.utils;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金额计算工具
 */
public class CalUtils {

    private CalUtils() {
    }

    /**
     * 汇总各行某金额字段，空值按 0 计
     */
    public static BigDecimal calcAmount(List<DynamicObject> rows, String field) {
        BigDecimal sum = BigDecimal.ZERO;
        if (rows == null) {
            return sum;
        }
        for (DynamicObject row : rows) {
            BigDecimal value = row.getBigDecimal(field);
            if (value != null) {
                sum = sum.add(value);
            }
        }
        return sum;
    }
}
