// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

/**
 * Filters from a fetch setting's condition JSON: {"filterRow":[row,...]} (or just the array), each
 * row {"fieldName": path, "compareType": a QCP operator ("=", "!=", ">", ">=", "<", "<=", "in",
 * "not in", "like"...), "value": a value or an array of values, "logic": "and" (default) or "or"
 * joining the row to the rows before it}.
 */
public class FilterBuilderUtils {
    /** The filter of the rows, or null when there is no row. Field paths are taken as given on the entity. */
    public static QFilter buildFilter(String conditionJson, String entity) {
        if (conditionJson == null || conditionJson.trim().isEmpty()) {
            return null;
        }
        Object parsed = JSON.parse(conditionJson);
        JSONArray rows = parsed instanceof JSONArray ? (JSONArray) parsed : ((JSONObject) parsed).getJSONArray("filterRow");
        QFilter filter = null;
        if (rows == null) {
            return null;
        }
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String cp = row.getString("compareType");
            Object value = row.get("value");
            if (value instanceof JSONArray && !(cp != null && cp.toLowerCase().contains("in"))) {
                JSONArray values = (JSONArray) value;
                value = values.isEmpty() ? null : values.get(0);
            }
            QFilter one = new QFilter(row.getString("fieldName"), cp == null ? "=" : cp, value);
            if (filter == null) {
                filter = one;
            } else if ("or".equalsIgnoreCase(row.getString("logic"))) {
                filter = filter.or(one);
            } else {
                filter = filter.and(one);
            }
        }
        return filter;
    }
}
