/*
 * Appends default filter rows to a serialized filter condition for tax-source queries, leaving the
 * JSON of any other entity untouched.
 */
package kd.taxc.tcret.business.accrual.yhs.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class QFilterBuilder {

    /**
     * 动态添加过滤条件
     * @param conditionJson 过滤条件
     * @param rule 印花税计提规则
     * @param entityname 实体名
     * @return 过滤条件
     */
    public static String addDefaultQFilters(String conditionJson, DynamicObject rule, String entityname) {
        // Only tcret_yhs_tax_source_info gets extra rows; any other entity name returns
        // conditionJson as passed.
        if ("tcret_yhs_tax_source_info".equals(entityname)) {
            Map<String, Object> filterConditionMap = new HashMap<>();
            // Empty input starts from a new map, so the result is a condition built only from the
            // default rows.
            if (EmptyCheckUtils.isNotEmpty(conditionJson)) {
                filterConditionMap = (Map<String, Object>) SerializationUtils.fromJsonString(conditionJson, Map.class);
            }
            List<Map<String, Object>> filterRows = (List<Map<String, Object>>) filterConditionMap.getOrDefault("FilterRow", new ArrayList<>());
            // Rows added: isxgm equal to 0, the rule's tax item id when the rule has that
            // property, and its sub tax item id or "0" when it has none.
            filterRows.add(createSimpleFilterRow("isxgm", "0"));
            if (rule.containsProperty("taxitem")) {
                filterRows.add(createSimpleFilterRow("taxitem", rule.getString("taxitem.id")));
            }
            if (rule.containsProperty("subtaxitem") && EmptyCheckUtils.isNotEmpty(rule.getString("subtaxitem.id"))) {
                filterRows.add(createSimpleFilterRow("subtaxitem", rule.getString("subtaxitem.id")));
            } else {
                filterRows.add(createSimpleFilterRow("subtaxitem", "0"));
            }
            // The type marker is set explicitly because a newly created map would otherwise lack
            // it.
            filterConditionMap.put("_Type_", "FilterCondition");
            filterConditionMap.put("FilterRow", filterRows);
            return SerializationUtils.toJsonString(filterConditionMap);
        }
        return conditionJson;
    }

    /**
     * Builds one simple filter row holding a single value; each row and value gets a new Uuid16
     * id, and all rows share the same CompareType and Logic codes.
     */
    private static Map<String, Object> createSimpleFilterRow(String fieldName, Object value) {
        Map<String, Object> simpleFilterRow = new LinkedHashMap<>();
        simpleFilterRow.put("_Type_", "SimpleFilterRow");
        simpleFilterRow.put("Id", Uuid16.create().toString());
        simpleFilterRow.put("RightBracket", "");
        simpleFilterRow.put("LeftBracket", "");
        List<Map<String, Object>> values = new ArrayList<>();
        Map<String, Object> valueMap = new LinkedHashMap<>();
        valueMap.put("_Type_", "FilterValue");
        valueMap.put("Value", value);
        valueMap.put("Id", Uuid16.create().toString());
        values.add(valueMap);
        simpleFilterRow.put("Value", values);
        simpleFilterRow.put("CompareType", "105");
        simpleFilterRow.put("Logic", "0");
        simpleFilterRow.put("FieldName", fieldName);
        return simpleFilterRow;
    }
}
