// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;

/**
 * Business data of a custom data source (tctb_custom_datasource: {@code name} = the data entity,
 * entry rows with {@code fieldname} and the flags {@code orgstate} / {@code datastate} marking the
 * org field and the date field). The advanced configuration is not read.
 */
public class TaxcCustomSourceDataServiceHelper {
    /**
     * Sums the amount field of the source's rows of the tax org and the accounting orgs it takes in
     * the period, dated in the period and matching the condition, grouped by the org field: one map
     * per org with fetchamount and accountorg (bizdimensiontype/name/id stay empty).
     */
    public static List<Map<String, Object>> queryGroupBizData(Long orgId, Date start, Date end, long dataSourceId,
            String amountField, String amountFieldEntity, String conditionJson, String advancedConfJson, Long taxCategoryId) {
        List<Map<String, Object>> out = new ArrayList<>();
        DataSourceFields source = new DataSourceFields(dataSourceId);
        if (source.entity == null || source.orgField == null) {
            return out;
        }
        List<Long> orgs = new ArrayList<>(TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(orgId), start, end));
        if (!orgs.contains(orgId)) {
            orgs.add(orgId);
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(source.orgField, "in", orgs));
        if (source.dateField != null) {
            filters.add(new QFilter(source.dateField, ">=", start));
            filters.add(new QFilter(source.dateField, "<=", end));
        }
        if (conditionJson != null && !conditionJson.trim().isEmpty()) {
            QFilter condition = FilterBuilderUtils.buildFilter(conditionJson, source.entity);
            if (condition != null) {
                filters.add(condition);
            }
        }
        String amount = amountFieldEntity == null || amountFieldEntity.equals(source.entity)
                ? amountField : amountFieldEntity + "." + amountField;
        Map<Long, BigDecimal> sums = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(source.entity, source.orgField + " as org," + amount + " as amount",
                filters.toArray(new QFilter[0]))) {
            BigDecimal sum = sums.containsKey(row.getLong("org")) ? sums.get(row.getLong("org")) : BigDecimal.ZERO;
            sums.put(row.getLong("org"), sum.add(row.getBigDecimal("amount")));
        }
        for (Map.Entry<Long, BigDecimal> e : sums.entrySet()) {
            Map<String, Object> map = new HashMap<>();
            map.put("accountorg", e.getKey());
            map.put("fetchamount", e.getValue());
            map.put("bizdimensiontype", null);
            map.put("bizdimensionname", null);
            map.put("bizdimensionid", null);
            out.add(map);
        }
        return out;
    }

    /** The entity, org field and date field of a custom data source. */
    private static final class DataSourceFields {
        private String entity;
        private String orgField;
        private String dateField;

        private DataSourceFields(long dataSourceId) {
            for (DynamicObject row : QueryServiceHelper.query("tctb_custom_datasource",
                    "name,entryentity.fieldname,entryentity.orgstate,entryentity.datastate",
                    new QFilter[]{new QFilter("id", "=", dataSourceId)})) {
                entity = row.getString("name");
                if (row.getBoolean("entryentity.orgstate")) {
                    orgField = row.getString("entryentity.fieldname");
                }
                if (row.getBoolean("entryentity.datastate")) {
                    dateField = row.getString("entryentity.fieldname");
                }
            }
        }
    }
}
