// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.orgmapping.TaxcOrgMappingDataServiceHelper;

/**
 * Filters of the engines' data fetching. A data source (tctb_custom_datasource) field whose entry
 * row names a {@code mappingentity} holds business dimension records; the tax orgs' business
 * mappings of that dimension entity (TaxcOrgMappingDataServiceHelper) then decide which rows count.
 */
public class EngineCalcFilterService {
    /** "fieldkey": the mapped field of the source; "mappingList": tax org to its mapped record ids. */
    public static Map<String, Object> getMappingResult(Long taxCategoryId, Long dataSourceId, List<Long> orgIds, Date from, Date to) {
        Map<String, Object> result = new HashMap<>();
        Map<Long, List<Object>> mapping = new LinkedHashMap<>();
        String fieldKey = null;
        for (DynamicObject row : QueryServiceHelper.query("tctb_custom_datasource", "entryentity.fieldname,entryentity.mappingentity",
                new QFilter[]{new QFilter("id", "=", dataSourceId)})) {
            String mappingEntity = row.getString("entryentity.mappingentity");
            if (mappingEntity == null || mappingEntity.isEmpty() || orgIds == null) {
                continue;
            }
            fieldKey = row.getString("entryentity.fieldname");
            for (Long orgId : orgIds) {
                List<Map<String, Object>> records = TaxcOrgMappingDataServiceHelper
                        .getOrgMappingByOrgIdAndCategoryId(orgId, taxCategoryId, from, to).getData().get(mappingEntity);
                List<Object> ids = new ArrayList<>();
                if (records != null) {
                    for (Map<String, Object> record : records) {
                        ids.add(record.get("businessid"));
                    }
                }
                mapping.put(orgId, ids);
            }
            break;
        }
        result.put("fieldkey", fieldKey);
        result.put("mappingList", mapping);
        return result;
    }

    /** The mapped field in the tax orgs' mapped records, or null when the source has no mapping. */
    public static QFilter getMappingQfilter(Long taxCategoryId, Long dataSourceId, List<Long> orgIds, Date from, Date to) {
        Map<String, Object> result = getMappingResult(taxCategoryId, dataSourceId, orgIds, from, to);
        String fieldKey = (String) result.get("fieldkey");
        if (fieldKey == null) {
            return null;
        }
        List<Object> ids = new ArrayList<>();
        for (Object list : ((Map<?, ?>) result.get("mappingList")).values()) {
            ids.addAll((List<?>) list);
        }
        return ids.isEmpty() ? null : new QFilter(fieldKey, "in", ids);
    }

    /** The orgs and the orgs related to them (relation map: tax org id text to related org ids). */
    public static List<Long> getOrgListByRelation(Map<String, List<Long>> orgRelationMap, List<Long> orgIds,
            String entity, String entityKey, String orgField) {
        List<Long> out = new ArrayList<>(orgIds == null ? new ArrayList<Long>() : orgIds);
        if (orgRelationMap == null || orgIds == null) {
            return out;
        }
        for (Long orgId : orgIds) {
            List<Long> related = orgRelationMap.get(String.valueOf(orgId));
            if (related != null) {
                for (Long id : related) {
                    if (!out.contains(id)) {
                        out.add(id);
                    }
                }
            }
        }
        return out;
    }
}
