/*
 * Builds the editing data for the urban land use tax sources attached to one return. Records
 * linked to the return ID are loaded in full, and small-scale (isxgm) records are not returned
 * themselves but are summed into a relief lookup. Each remaining record is flattened by
 * putPropertyMap and given its administrative path from the location service. Matching small-scale
 * relief is then added to its current relief, and the rows are stored under the entity name.
 */
package kd.taxc.tcret.business.taxsource.detail.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bd.admindivision.AdminDivisionDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 城镇土地使用税
 *
 */

public class CztdsysTaxSourceDetailServiceImpl extends AbstractTaxSourceDetailServiceImpl {

    private static Log logger = LogFactory.getLog(CztdsysTaxSourceDetailServiceImpl.class);

    private static final String TCRET_PBT_TDS_SUM = "tcret_pbt_tds_sum";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Header reference paths; dealField stores each one under its path with the dots removed, so
     * sourceid.addr becomes sourceidaddr.
     */
    private static final String FIELDS = "sourceid.addr,taxauthority.name,sourceid.changetime";
    /**
     * Reference paths read from each entryentity row, so jmcode.name is stored as jmcodename.
     */
    private static final String ENTITYFIELDS = "jmcode.name,jmcode.number,jmcode.secondcode";
    private static final String TCRET_PBT_TDS_SUM_FIELDS = "isxgm,number,parcelcode,name,fixassertnumber,sourceid.addr,detailaddr,occupylandarea,taxauthority.name,obtaintime,sourceid.obtaintime,sourceid.changetime,changedate,landlevel,taxstandard,taxbasis,currentpayable,currentjmamount,skssqq,skssqz,entryentity.jmcode,entryentity.amount,entryentity.yjmamount,entryentity.start,entryentity.end";

    @Override
    public Map<String, List<Map<String, Object>>> queryTaxSourceDetailBySbbId(Long sbbId) {
        Map<String, List<Map<String, Object>>> map = new HashMap<>(8);
        // A null or zero ID returns an empty map without running any query.
        if (sbbId == null || sbbId == 0L) {
            return map;
        }
        // Only ids are queried here; load then reads the full objects so that entry rows and
        // references are available to putPropertyMap.
        DynamicObjectCollection tdsCollectionIds = QueryServiceHelper.query(TCRET_PBT_TDS_SUM, "id", new QFilter[]{new QFilter("sbbid", "=", sbbId)});
        DynamicObject[] tdsCollection = BusinessDataServiceHelper.load(tdsCollectionIds.stream().map(e -> e.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType(TCRET_PBT_TDS_SUM));
        if (tdsCollection.length > 0) {
            List<DynamicObject> tdsDetailList = Arrays.stream(tdsCollection).filter(c -> !c.getBoolean("isxgm")).collect(Collectors.toList());
            List<DynamicObject> xgmtdsDetailList = Arrays.stream(tdsCollection).filter(c -> c.getBoolean("isxgm")).collect(Collectors.toList());
            // Key is number plus formatted period start and end. Small-scale rows with the same
            // key have their relief summed; a null currentjmamount makes toMap throw
            // NullPointerException.
            Map<String, BigDecimal> xgmtdsDetailMap = Arrays.stream(tdsCollection).filter(c -> c.getBoolean("isxgm")).collect(Collectors.toMap(k -> k.getString("number") + DateUtils.format(k.getDate("skssqq")) + DateUtils.format(k.getDate("skssqz")), v -> v.getBigDecimal("currentjmamount"), BigDecimal::add));
            //获取住所地址
            List<Long> locationIds = tdsDetailList.stream().map(a -> a.getLong("sourceid.addr")).collect(Collectors.toList());
            Map<Long, List<String>> locationMap = new HashMap<>();
            // Addresses for all non-small-scale records are resolved in one batch; if the call
            // fails or returns nothing, the map stays empty and no location keys are written.
            TaxResult<Map> taxResult = AdminDivisionDataServiceHelper.getPathNameByIds(locationIds);
            if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                locationMap = taxResult.getData();
            }

            List<Map<String, Object>> tdsData = new ArrayList<>(8);
            for (DynamicObject obj : tdsDetailList) {
                Map<String, Object> temp = new HashMap<>(16);
                putPropertyMap(obj, temp, ENTRYENTITY, FIELDS, ENTITYFIELDS);
                if (locationMap.get(obj.getLong("sourceid.addr")) != null) {
                    List<String> list = locationMap.get(obj.getLong("sourceid.addr"));
                    if (list != null) {
                        // The first three path names are joined with no separator, and the fourth,
                        // if present, becomes locationscjx: [A,B,C,D,E] gives "ABC" and "D", while
                        // [A,B] gives "AB" and "".
                        temp.put("locationxzqh", list.size() > 3 ? list.subList(0, 3).stream().collect(Collectors.joining()) : list.stream().collect(Collectors.joining()));
                        temp.put("locationscjx", list.size() > 3 ? list.get(3) : "");
                    } else {
                        temp.put("locationxzqh", "");
                        temp.put("locationscjx", "");
                    }
                }
                // 将同编号同属期的小规模减免金额加到本期减免额中
                if (!xgmtdsDetailMap.isEmpty()) {
                    // When there are no small-scale rows, currentjmamount keeps the plain string
                    // that putProperty wrote; otherwise it is recomputed, so 5.00 plus a matching
                    // small-scale sum of 2.50 gives "7.50", and a row with no match adds zero.
                    BigDecimal jmamount = obj.getBigDecimal("currentjmamount");
                    jmamount = jmamount.add(xgmtdsDetailMap.getOrDefault(obj.getString("number") + DateUtils.format(obj.getDate("skssqq")) + DateUtils.format(obj.getDate("skssqz")), BigDecimal.ZERO));
                    temp.put("currentjmamount", jmamount.toPlainString());
                }
                tdsData.add(temp);
            }
            // If every loaded record is small-scale, this list is empty but the key is still
            // present.
            map.put(TCRET_PBT_TDS_SUM, tdsData);
        }
        logger.info("城镇土地使用税税源明细：" + SerializationUtils.toJsonString(map));
        return map;
    }

    @Override
    protected void dealField(DynamicObject obj, Map<String, Object> temp, String fields) {
        // Each path is read from obj and stored under the path with its dots removed; only
        // sourceid.changetime is read as a date and formatted, and the rest are read as strings.
        String[] fieldList = fields.split(",");
        for (String field : fieldList) {
            if ("sourceid.changetime".equals(field)) {
                temp.put(field.replace(".", ""), DateUtils.format(obj.getDate(field)));
            } else {
                temp.put(field.replace(".", ""), obj.getString(field));
            }
        }

    }
}
