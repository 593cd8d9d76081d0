/*
 * Turns each row of a query DataSet into a map keyed entity#field, rounding listed amount fields
 * to two decimals half up. The general and the environmental-protection converters share the
 * private key and value helpers. The second one differs only in filling the sm column from a
 * tax-item lookup.
 */
package kd.taxc.tcret.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * 数据集转换工具：把取数结果转为底表行（键为 "实体#字段"）
 */
public class DataSetUtils {

    private static final String SM = "sm";

    private DataSetUtils() {
    }

    /**
     * 每行转为一个 Map，键为 entity#field；scale2Fields 中的金额字段保留两位小数（四舍五入）
     */
    public static List<Map<String, Object>> dataSet2ListMap(DataSet dataSet, String entity, List<String> fields,
                                                            List<String> scale2Fields) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Row row : dataSet) {
            Map<String, Object> map = new HashMap<>(16);
            for (String field : fields) {
                map.put(key(entity, field), value(row.get(field), field, scale2Fields));
            }
            result.add(map);
        }
        return result;
    }

    /**
     * 环境保护税按月取数的转换：数据集没有税目（sm）列，按污染物征收子目与污染物名称查出税目
     */
    public static List<Map<String, Object>> dataSet2ListMap4Hbs(DataSet dataSet, String entity, List<String> fields,
                                                                List<String> scale2Fields) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Row row : dataSet) {
            Map<String, Object> map = new HashMap<>(16);
            for (String field : fields) {
                Object value;
                if (SM.equals(field)) {
                    // The sm value comes from HbsUtils.doQueryTaxItem using the wrwzszm and wrwmc
                    // columns, so the DataSet must carry both. The looked-up value is not rounded.
                    value = HbsUtils.doQueryTaxItem(row.getLong("wrwzszm"), row.getLong("wrwmc"));
                } else {
                    value = value(row.get(field), field, scale2Fields);
                }
                map.put(key(entity, field), value);
            }
            result.add(map);
        }
        return result;
    }

    private static String key(String entity, String field) {
        return String.format("%s#%s", entity, field);
    }

    private static Object value(Object value, String field, List<String> scale2Fields) {
        // Null values and fields not in scale2Fields pass through unchanged; everything passes
        // through when scale2Fields is null.
        if (value == null || scale2Fields == null || !scale2Fields.contains(field)) {
            return value;
        }
        // Non-BigDecimal values are parsed from their text, so the double 3.145 becomes 3.15. A
        // non-numeric string throws NumberFormatException.
        BigDecimal amount = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        return amount.setScale(2, BigDecimal.ROUND_HALF_UP);
    }
}
