/*
 * Builds the house property tax source detail for one declaration as lists of string-keyed maps:
 * rent-based and price-based rows, each given both per row and combined per house number. The
 * entry point loads the rent-based summary rows first, because the price-based pass reuses them to
 * sum rented area per house and period. In both passes small-scale rows (isxgm true) are never
 * output on their own; their relief amounts are folded into the non-small-scale rows with the same
 * house number. Rent-based rows also take asset fields from house basic info records, and both
 * passes turn a division path into a joined first-three-level string and a fourth-level part.
 */
package kd.taxc.tcret.business.taxsource.detail.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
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

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 房产税税源明细的查询
 */
public class FcsTaxSourceDetailServiceImpl extends AbstractTaxSourceDetailServiceImpl {

    private static Log logger = LogFactory.getLog(FcsTaxSourceDetailServiceImpl.class);

    /**
     * Entity names double as result map keys: the plain names hold per-row detail and the _combine
     * names hold per-number totals.
     */
    private static final String TCRET_PBT_FCS_HIRE_SUM = "tcret_pbt_fcs_hire_sum";

    private static final String TCRET_PBT_FCS_HIRE_SUM_COMBINE = "tcret_pbt_fcs_hire_sum_combine";

    private static final String TCRET_PBT_FCS_PRICE_SUM = "tcret_pbt_fcs_price_sum";

    private static final String TCRET_PBT_FCS_PRICE_SUM_COMBINE = "tcret_pbt_fcs_price_sum_combine";

    /**
     * Entry entity names handed to putPropertyMap for rent-based rows, while price-based rows use
     * only entryentity.
     */
    private static final String FCS_HIRE_ENTRYENTITY ="rententryentity,entryentity";

    private static final String FCS_PRICE_ENTRYENTITY ="entryentity";

    private static final String FCS_HIRE_FIELDS = "taxauthority.name";

    /**
     * Price-based field list; it is the only list holding sourceid.changedate, the one field
     * dealField writes as a formatted date instead of a string.
     */
    private static final String FCS_PRICE_FIELDS = "sourceid.location,sourceid.detailaddr,sourceid.changedate,taxauthority.name";

    private static final String ENTITYFIELDS = "jmcode.name,jmcode.number,jmcode.secondcode";


    /**
     * Returns an empty map for a null or zero id. Otherwise a key appears only when its pass had
     * rows, since each pass writes nothing for an empty loaded array. The rent-based array is
     * loaded and processed first because queryFcsCjDetail needs it for rented area.
     */
    @Override
    public Map<String, List<Map<String, Object>>> queryTaxSourceDetailBySbbId(Long sbbId) {
        Map<String,List<Map<String,Object>>> map = new HashMap<>(8);
        if (sbbId != null && sbbId != 0L){
            //获取房产税（从租）明细
            DynamicObjectCollection fcsCzCollectionIds = QueryServiceHelper.query(TCRET_PBT_FCS_HIRE_SUM, "id", new QFilter[]{new QFilter("sbbid","=",sbbId)});
            // Full objects are loaded by the queried ids with the entity type, since later steps
            // read entry data such as rententryentity from them.
            DynamicObject[] fcsCzCollection = BusinessDataServiceHelper.load(fcsCzCollectionIds.stream().map(e -> e.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType(TCRET_PBT_FCS_HIRE_SUM));
            queryFcsCzDetail(map, fcsCzCollection);
            //获取房产税（从价）明细
            DynamicObjectCollection fcsCjCollectionIds = QueryServiceHelper.query(TCRET_PBT_FCS_PRICE_SUM, "id", new QFilter[]{new QFilter("sbbid","=",sbbId)});
            DynamicObject[] fcsCjCollection = BusinessDataServiceHelper.load(fcsCjCollectionIds.stream().map(e -> e.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType(TCRET_PBT_FCS_PRICE_SUM));
            queryFcsCjDetail(map, fcsCjCollection, fcsCzCollection);
            // Logs the whole result as JSON at info level on every call with a usable id.
            logger.info("房产税税源明细："+ SerializationUtils.toJsonString(map));
            return map;
        }
        return map;
    }

    /**
     * Writes the price-based per-row and per-number lists into map and writes nothing when
     * fcsCjCollection is empty. fcsCzCollection is only read, to sum rented area for each output
     * row.
     */
    private void queryFcsCjDetail(Map<String, List<Map<String, Object>>> map, DynamicObject[] fcsCjCollection, DynamicObject[] fcsCzCollection) {
        if (fcsCjCollection.length > 0) {
            List<DynamicObject> fcsCjDetailList = Arrays.stream(fcsCjCollection).filter(c -> c.getBoolean("isxgm") == false).collect(Collectors.toList());
            List<DynamicObject> xgmfcsCjDetailList = Arrays.stream(fcsCjCollection).filter(c -> c.getBoolean("isxgm") == true).collect(Collectors.toList());
            // Small-scale rows sharing the same number plus start and end dates have their
            // relief amounts summed under one key.
            Map<String, BigDecimal> xgmfcsCjDetailMap = Arrays.stream(fcsCjCollection).filter(c -> c.getBoolean("isxgm") == true).collect(Collectors.toMap(k -> {
                // Example: number H1 with start and end formatted as D1 and D2 gives key H1D1D2;
                // two small-scale rows under that key with reliefs 30 and 20 map to 50.
                return k.getString("number") + DateUtils.format(k.getDate("skssqq")) + DateUtils.format(k.getDate("skssqz"));
            }, v -> {
                return v.getBigDecimal("currentjmamount");
            }, BigDecimal::add));
            // Location ids come only from non-small-scale rows, which are the rows that reach the
            // per-number output.
            List<Long> locationIds = fcsCjDetailList.stream().map(a -> a.getLong("sourceid.location")).collect(Collectors.toList());
            Map locationMap = new HashMap<>();
            //获取地址的省、市、区、详细地址
            TaxResult<Map> taxResult = AdminDivisionDataServiceHelper.getPathNameByIds(locationIds);
            // If the lookup fails or returns no data, locationMap stays empty and no combined row
            // gets location keys.
            if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                locationMap = taxResult.getData();
            }
            List<Map<String, Object>> fcsCjData = new ArrayList<>(8);
            //房产税（从价）明细数据添加
            for (DynamicObject obj : fcsCjDetailList) {
                Map<String, Object> temp = new HashMap<>(16);
                putPropertyMap(obj, temp, FCS_PRICE_ENTRYENTITY, FCS_PRICE_FIELDS, ENTITYFIELDS);
                //小规模数据
                if (!xgmfcsCjDetailMap.isEmpty()) {
                    BigDecimal jmamount = obj.getBigDecimal("currentjmamount");
                    jmamount = jmamount.add(xgmfcsCjDetailMap.getOrDefault(obj.getString("number") + DateUtils.format(obj.getDate("skssqq")) + DateUtils.format(obj.getDate("skssqz")), BigDecimal.ZERO));
                    temp.put("currentjmamount", jmamount.toPlainString());
                }
                // Rented area is summed over every rent-based row with this number, small-scale
                // ones included, whose rent entries overlap this row's period.
                BigDecimal hireArea = getFcsHireArea(fcsCzCollection, obj.getString("number"), obj.getDate("skssqq"), obj.getDate("skssqz"));
                temp.put("rentalarea", hireArea.toPlainString());
                fcsCjData.add(temp);
            }
            map.put(TCRET_PBT_FCS_PRICE_SUM, fcsCjData);
            //集合转换成map
            Map<String, List<DynamicObject>> fcsCjMapByNumber = fcsCjDetailList.stream().collect(Collectors.groupingBy(a -> a.getString("number")));
            Map<String, List<DynamicObject>> xgmfcsCjMapByNumber = xgmfcsCjDetailList.stream().collect(Collectors.groupingBy(a -> a.getString("number")));
            //房产税（从价）合并房源数据数据添加
            List<Map<String, Object>> fcsCjSumData = new ArrayList<>(8);
            // A number found only among small-scale rows gets no combined row, because groups are
            // built from non-small-scale rows.
            for (Map.Entry<String, List<DynamicObject>> entry : fcsCjMapByNumber.entrySet()) {
                List<DynamicObject> dynamicObjects = entry.getValue();
                Map<String, Object> temp = new HashMap<>(16);
                if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                    putPropertyMap(dynamicObjects.get(0), temp, FCS_PRICE_ENTRYENTITY, FCS_PRICE_FIELDS, ENTITYFIELDS);
                    if (locationMap.get(dynamicObjects.get(0).getLong("sourceid.location")) != null) {
                        List<String> list = (List<String>) locationMap.get(dynamicObjects.get(0).getLong("sourceid.location"));
                        if (list != null) {
                            // Example: a path of four names A, B, C, D gives locationxzqh ABC and
                            // locationscjx D; a path of two names A, B gives AB and an empty
                            // string.
                            temp.put("locationxzqh", list.size() > 3 ? list.subList(0, 3).stream().collect(Collectors.joining()) : list.stream().collect(Collectors.joining()));
                            temp.put("locationscjx", list.size() > 3 ? list.get(3) : "");
                        } else {
                            temp.put("locationxzqh", "");
                            temp.put("locationscjx", "");
                        }
                    }
                    BigDecimal currentpayable = BigDecimal.ZERO;    //本期应纳税额
                    BigDecimal currentjmamount = BigDecimal.ZERO;    //本期减免税额
                    BigDecimal paidtaxes = BigDecimal.ZERO;    //已缴税额
                    BigDecimal ybtse = BigDecimal.ZERO;    //应补(退)税额
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        currentpayable = currentpayable.add(dynamicObject.getBigDecimal("currentpayable"));
                        currentjmamount = currentjmamount.add(dynamicObject.getBigDecimal("currentjmamount"));
                        paidtaxes = paidtaxes.add(dynamicObject.getBigDecimal("paidtaxes"));
                        ybtse = ybtse.add(dynamicObject.getBigDecimal("ybtse"));
                    }
                    // Null dates are dropped, so each group needs at least one non-null start and
                    // end date; Collections.min and max throw NoSuchElementException on an empty
                    // list.
                    List<Date> skssqqList = dynamicObjects.stream().filter(a -> a.getDate("skssqq") != null).map(a -> a.getDate("skssqq")).collect(Collectors.toList());
                    List<Date> skssqzList = dynamicObjects.stream().filter(a -> a.getDate("skssqz") != null).map(a -> a.getDate("skssqz")).collect(Collectors.toList());
                    temp.put("skssqq", Collections.min(skssqqList));   //申报所属起期
                    temp.put("skssqz", Collections.max(skssqzList));   //申报所属止期
                    // Unlike the per-row pass, this adds all small-scale relief for the number
                    // whatever its period. Example: non-small-scale reliefs 10 and 5 plus
                    // small-scale reliefs 3 and 2 give a combined currentjmamount of 20.
                    BigDecimal xgmjmamountsum = xgmfcsCjMapByNumber.get(dynamicObjects.get(0).getString("number")) != null ? xgmfcsCjMapByNumber.get(dynamicObjects.get(0).getString("number")).stream().map(a -> a.getBigDecimal("currentjmamount")).collect(Collectors.toList()).stream().reduce(BigDecimal.ZERO, BigDecimal::add) : BigDecimal.ZERO;
                    currentjmamount = currentjmamount.add(xgmjmamountsum);
                    temp.put("currentpayable", currentpayable.toPlainString());
                    temp.put("currentjmamount", currentjmamount.toPlainString());
                    temp.put("paidtaxes", paidtaxes.toPlainString());
                    temp.put("ybtse", ybtse.toPlainString());
                    fcsCjSumData.add(temp);
                }
            }
            map.put(TCRET_PBT_FCS_PRICE_SUM_COMBINE, fcsCjSumData);
        }
    }

    /**
     * Writes the rent-based per-row and per-number lists into map. Basic info is looked up for
     * every number in the array before the emptiness check, and nothing is written to map when the
     * array is empty.
     */
    private void queryFcsCzDetail(Map<String, List<Map<String, Object>>> map, DynamicObject[] fcsCzCollection) {
        List<String> numberList = Arrays.stream(fcsCzCollection).map(a -> a.getString("number")).collect(Collectors.toList());
        List<Long> locationIdList = new ArrayList<>();
        // getFcsInfoMapByNumber fills locationIdList as a side effect, so this call must come
        // before the division path lookup that reads that list.
        Map<String, Map<String, Object>> fcsInfoNumberMap = getFcsInfoMapByNumber(numberList, locationIdList);
        if (fcsCzCollection.length > 0) {
            List<DynamicObject> fcsCzDetailList = Arrays.stream(fcsCzCollection).filter(c -> c.getBoolean("isxgm") == false).collect(Collectors.toList());
            List<DynamicObject> xgmfcsCzDetailList = Arrays.stream(fcsCzCollection).filter(c -> c.getBoolean("isxgm") == true).collect(Collectors.toList());
            // The key is number followed by the formatted start and end dates; two small-scale
            // rent rows with an identical key have their amounts summed.
            Map<String, BigDecimal> xgmfcsCzDetailMap = Arrays.stream(fcsCzCollection).filter(c -> c.getBoolean("isxgm") == true).collect(Collectors.toMap(k -> k.getString("number") + DateUtils.format(k.getDate("skssqq")) + DateUtils.format(k.getDate("skssqz")), v -> v.getBigDecimal("currentjmamount"), BigDecimal::add));
            Map locationMap = new HashMap<>();
            //获取地址的省、市、区、详细地址
            TaxResult<Map> taxResult = AdminDivisionDataServiceHelper.getPathNameByIds(locationIdList);
            if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                locationMap = taxResult.getData();
            }
            List<Map<String, Object>> fcsCzData = new ArrayList<>(8);
            //房产税（从租）明细数据添加
            for (DynamicObject obj : fcsCzDetailList) {
                Map<String, Object> temp = new HashMap<>(16);
                putPropertyMap(obj, temp, FCS_HIRE_ENTRYENTITY, FCS_HIRE_FIELDS, ENTITYFIELDS);
                //模型中关联带出
                Map<String, Object> objectMap = fcsInfoNumberMap.get(obj.getString("number"));
                // A row with no basic info record under its number gets none of these five keys.
                if (objectMap != null) {
                    temp.put("sourceidfixassertnumber", objectMap.get("sourceidfixassertnumber"));  //房产编号
                    temp.put("sourceidassertvalue", objectMap.get("sourceidassertvalue"));  //房产原值
                    temp.put("sourceidlocation", objectMap.get("sourceidlocation"));  //房屋坐落
                    temp.put("sourceiddetailaddr", objectMap.get("sourceiddetailaddr"));  //详细地址
                    temp.put("rentalvalue", objectMap.get("sourceidhireassertvalue"));
                }
                // Each row's relief is recomputed here, adding zero when no small-scale row shares
                // its number and both dates.
                if (xgmfcsCzDetailMap != null) {
                    BigDecimal jmamount = obj.getBigDecimal("currentjmamount");
                    jmamount = jmamount.add(xgmfcsCzDetailMap.getOrDefault(obj.getString("number") + DateUtils.format(obj.getDate("skssqq")) + DateUtils.format(obj.getDate("skssqz")), BigDecimal.ZERO));
                    temp.put("currentjmamount", jmamount.toPlainString());
                }
                fcsCzData.add(temp);
            }
            map.put(TCRET_PBT_FCS_HIRE_SUM, fcsCzData);
            //集合转换成map
            Map<String, List<DynamicObject>> fcsCzMapByNumber = fcsCzDetailList.stream().collect(Collectors.groupingBy(a -> a.getString("number")));
            Map<String, List<DynamicObject>> xgmfcsCzMapByNumber = xgmfcsCzDetailList.stream().collect(Collectors.groupingBy(a -> a.getString("number")));
            //房产税（从租）合并房源数据数据添加
            List<Map<String, Object>> fcsCzSumData = new ArrayList<>(8);
            // As in the price pass, groups come from non-small-scale rows only, and a group's
            // first row supplies the copied properties.
            for (Map.Entry<String, List<DynamicObject>> entry : fcsCzMapByNumber.entrySet()) {
                List<DynamicObject> dynamicObjects = entry.getValue();
                Map<String, Object> temp = new HashMap<>(16);
                if (EmptyCheckUtils.isNotEmpty(dynamicObjects)) {
                    putPropertyMap(dynamicObjects.get(0), temp, FCS_HIRE_ENTRYENTITY, FCS_HIRE_FIELDS, ENTITYFIELDS);
                    BigDecimal currentpayable = BigDecimal.ZERO;    //本期应纳税额
                    BigDecimal currentjmamount = BigDecimal.ZERO;    //本期减免税额
                    // currental is summed only in this rent-based pass; the price-based combined
                    // rows have no such total.
                    BigDecimal currental = BigDecimal.ZERO;
                    BigDecimal paidtaxes = BigDecimal.ZERO;    //已缴税额
                    BigDecimal ybtse = BigDecimal.ZERO;    //应补(退)税额
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        currentpayable = currentpayable.add(dynamicObject.getBigDecimal("currentpayable"));
                        currentjmamount = currentjmamount.add(dynamicObject.getBigDecimal("currentjmamount"));
                        currental = currental.add(dynamicObject.getBigDecimal("currental"));
                        paidtaxes = paidtaxes.add(dynamicObject.getBigDecimal("paidtaxes"));
                        ybtse = ybtse.add(dynamicObject.getBigDecimal("ybtse"));
                    }
                    List<Date> skssqqList = dynamicObjects.stream().filter(a -> a.getDate("skssqq") != null).map(a -> a.getDate("skssqq")).collect(Collectors.toList());
                    List<Date> skssqzList = dynamicObjects.stream().filter(a -> a.getDate("skssqz") != null).map(a -> a.getDate("skssqz")).collect(Collectors.toList());
                    temp.put("skssqq", Collections.min(skssqqList));   //申报所属起期
                    temp.put("skssqz", Collections.max(skssqzList));   //申报所属止期
                    // Adds all small-scale relief for this number across every period, not only
                    // rows with matching dates.
                    BigDecimal xgmjmamountsum = xgmfcsCzMapByNumber.get(dynamicObjects.get(0).getString("number")) != null ? xgmfcsCzMapByNumber.get(dynamicObjects.get(0).getString("number")).stream().map(a -> a.getBigDecimal("currentjmamount")).collect(Collectors.toList()).stream().reduce(BigDecimal.ZERO, BigDecimal::add) : BigDecimal.ZERO;
                    currentjmamount = currentjmamount.add(xgmjmamountsum);
                    temp.put("currentpayable", currentpayable.toPlainString());
                    temp.put("currentjmamount", currentjmamount.toPlainString());
                    temp.put("currental", currental.toPlainString());
                    temp.put("paidtaxes", paidtaxes.toPlainString());
                    temp.put("ybtse", ybtse.toPlainString());
                    //模型中关联带出
                    Map<String, Object> objectMap = fcsInfoNumberMap.get(dynamicObjects.get(0).getString("number"));
                    // Without a basic info record the combined row gets no location, rental value
                    // or asset keys.
                    if (objectMap != null) {
                        // locationMap is looked up with the Long location id taken from the basic
                        // info record.
                        List<String> list = (List<String>) locationMap.get(objectMap.get("sourceidlocation"));
                        if (list != null) {
                            // Same split as the price pass: the first three path names joined
                            // together, the fourth kept on its own.
                            temp.put("locationxzqh", list.size() > 3 ? list.subList(0, 3).stream().collect(Collectors.joining()) : list.stream().collect(Collectors.joining()));
                            temp.put("locationscjx", list.size() > 3 ? list.get(3) : "");
                        } else {
                            temp.put("locationxzqh", "");
                            temp.put("locationscjx", "");
                        }
                        //模型中关联带出
                        temp.put("rentalvalue", objectMap.get("sourceidhireassertvalue")); //租赁价格
                        temp.put("sourceidfixassertnumber", objectMap.get("sourceidfixassertnumber"));  //房产编号
                        temp.put("sourceidassertvalue", objectMap.get("sourceidassertvalue"));  //房产原值
                        temp.put("sourceidlocation", objectMap.get("sourceidlocation"));  //房屋坐落
                        temp.put("sourceiddetailaddr", objectMap.get("sourceiddetailaddr"));  //详细地址
                    }
                    fcsCzSumData.add(temp);
                }
            }
            map.put(TCRET_PBT_FCS_HIRE_SUM_COMBINE, fcsCzSumData);
        }
    }

    /**
     * For each comma-separated field path, writes a value only when obj has the property named by
     * the path's first segment, under the path with dots removed; for example taxauthority.name
     * becomes key taxauthorityname. sourceid.changedate alone goes through DateUtils.format, and
     * every other field is written with getString.
     */
    @Override
    protected void dealField(DynamicObject obj, Map<String, Object> temp, String fields) {
        String[] fieldList = fields.split(",");
        for (String field : fieldList) {
            if (obj.containsProperty(field.split("\\.")[0])) {
                if ("sourceid.changedate".equals(field)) {
                    temp.put(field.replace(".",""), DateUtils.format(obj.getDate(field)));
                } else {
                    temp.put(field.replace(".",""), obj.getString(field));
                }
            }
        }
    }
    /**
     * Loads the basic info records whose number is in numberList and returns their asset fields
     * keyed by number; if two records share a number, the later one overwrites the earlier. It
     * also appends each record's location id to the caller's locationIdList, which the caller
     * relies on for its path lookup.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> getFcsInfoMapByNumber(List<String> numberList, List<Long> locationIdList) {
        Map<String, Map<String, Object>> map = new HashMap<>(8);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tdm_fcs_basic_info",
                "number,fixassertnumber,assertvalue,location,detailaddr,hireassertvalue,bgentryentity,bgentryentity.bgdate,bgentryentity.bghireassertvalue",
                new QFilter[]{new QFilter("number", "in", numberList)});
        List<Long> locationIds = Arrays.stream(dynamicObjects).map(a -> a.getLong("location")).collect(Collectors.toList());
        locationIdList.addAll(locationIds);
        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, Object> objectMap = new HashMap<>(8);
            objectMap.put("sourceidfixassertnumber", dynamicObject.getString("fixassertnumber"));
            // Asset values are stored as plain strings, while the location stays a Long so it can
            // key the division path map.
            objectMap.put("sourceidassertvalue", dynamicObject.getBigDecimal("assertvalue").toPlainString());
            objectMap.put("sourceidlocation", dynamicObject.getLong("location"));
            objectMap.put("sourceiddetailaddr", dynamicObject.getString("detailaddr"));
            DynamicObjectCollection bgentryentity = dynamicObject.getDynamicObjectCollection("bgentryentity");
            if (bgentryentity.size() > 0) {
                // 取最近一次变更的出租原值
                List<DynamicObject> bgdateList = bgentryentity.stream().sorted(Comparator.comparing((DynamicObject s) -> s.getDate("bgdate")).reversed()).collect(Collectors.toList());
                // Sorting by bgdate in reverse order puts the latest change at index 0.
                objectMap.put("sourceidhireassertvalue", bgdateList.get(0).getBigDecimal("bghireassertvalue").toPlainString());
            } else {
                // Without change entries the record's own hireassertvalue is used.
                objectMap.put("sourceidhireassertvalue", dynamicObject.getBigDecimal("hireassertvalue").toPlainString());
            }
            map.put(dynamicObject.getString("number"), objectMap);
        }
        return map;
    }

    /**
     * Returns zero when number is null or no rent-based row has this number, and a row adds
     * nothing when it has no rent entries or skssqq is null. Example: two rows for number H, one
     * with entries of 30 and 10 where only 30 overlaps, the other with one overlapping entry of
     * 20, give 50.
     */
    private BigDecimal getFcsHireArea(DynamicObject[] fcsCzCollection, String number, Date skssqq, Date skssqz) {
        BigDecimal result = BigDecimal.ZERO;
        if (number != null) {
            List<DynamicObject> fcsObjs = Arrays.stream(fcsCzCollection).filter(s -> number.equals(s.getString("number"))).collect(Collectors.toList());
            if (fcsObjs.size() > 0) {
                for (DynamicObject fcsCzObj : fcsObjs) {
                    BigDecimal fcsCzObjResult = BigDecimal.ZERO;
                    DynamicObjectCollection rententryentity = fcsCzObj.getDynamicObjectCollection("rententryentity");
                    if (rententryentity.size() > 0 && skssqq != null) {
                        // Only rent entries with a start date count, and an entry is counted when
                        // its period overlaps the declaration period.
                        fcsCzObjResult = rententryentity.stream().filter(a -> a.getDate("startdate") != null && DateUtils.checkTimeRepeat(a.getDate("startdate"), a.getDate("enddate"), skssqq, skssqz)).map(a -> a.getBigDecimal("hirearea")).collect(Collectors.toList()).stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                        // Each rent-based row's overlapping area is added to the running total, so
                        // areas from several rows with the same number accumulate.
                        result = result.add(fcsCzObjResult);
                    }
                }
            }
        }
        return result;
    }
}
