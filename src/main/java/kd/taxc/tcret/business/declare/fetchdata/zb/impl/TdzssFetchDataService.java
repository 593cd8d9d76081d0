/*
 * Builds land appreciation tax rows for the tcret_ccxws_zb_hb form fields from source records
 * linked to one declaration. query follows the declaration id through the source mapping table to
 * tcvat_nsrxx records of type latwp, then loads their detail lines from tcret_tdzzs_wpsy_tax and
 * groups them by record id. getTdzzsWpxsData turns each record into one row per category, merges
 * rows sharing category, period and sl by summing their amounts, and sorts the result. query then
 * copies each row into a map keyed by form field name.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.SourceRelationConstant;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.declare.fetchdata.TdzzsDynmicSourceObj;
import kd.taxc.tcret.business.declare.fetchdata.zb.IZbFetchDataService;

/**
 * description:获取土地增值税转让房地产主表拉单数据
 */
public class TdzssFetchDataService implements IZbFetchDataService {
    /**
     * Keys are the detail table's column names read for each category, and values supply the
     * localized label stored as sm. Because this is a HashMap, its iteration order is not defined,
     * so row order is left to the final sort.
     */
    private static final Map<String, MultiLangEnumBridge> TDZ_SMS = new HashMap<String, MultiLangEnumBridge>() {{
        put("ptzz", new MultiLangEnumBridge("普通住宅（尾盘）", "TdzssFetchDataService_1", "taxc-tcret"));
        put("fptzz", new MultiLangEnumBridge("非普通住宅（尾盘）", "TdzssFetchDataService_2", "taxc-tcret"));
        put("qtlxfc", new MultiLangEnumBridge("其他类型房地产（尾盘）", "TdzssFetchDataService_3", "taxc-tcret"));
    }};

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        // The declaration id comes from the extended params. Only mapping rows with this id and
        // tax type tdzzs contribute source ids.
        Object sbbid = bussinessParamsVo.getExtendParams().get("sbbid");
        QFilter q1 = new QFilter("sbbid", "=", sbbid);
        QFilter taxtypeFilter = new QFilter("taxtype", "=", "tdzzs");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(SourceRelationConstant.BDTAXR_SOURCE_MAPPING, "taxsourceid", new QFilter[]{q1, taxtypeFilter});
        List<Long> taxsourceids = dynamicObjects.stream().map(d -> d.getLong("taxsourceid")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", taxsourceids);
        QFilter typeFiter = new QFilter("type", "=", "latwp");
        // Keeps only linked records of type latwp. Each kept record's id is the sbbid that its
        // detail lines carry.
        DynamicObjectCollection nsrxxList = QueryServiceHelper.query("tcvat_nsrxx", "id,taxsourceid,skssqq,skssqz", new QFilter[]{qFilter, typeFiter});
        List<String> sbbids = nsrxxList.stream().map(s->s.getString("id")).collect(Collectors.toList());
        QFilter sbbidFilter = new QFilter("sbbid", "in", sbbids);
        // Detail lines come back ordered by ewblxh and are grouped by sbbid. Each record id
        // therefore maps to its own lines, and a record with no lines has no entry.
        DynamicObjectCollection mxList = QueryServiceHelper.query("tcret_tdzzs_wpsy_tax", "sbbid,ewblxh,ptzz,fptzz,qtlxfc,hj", new QFilter[]{sbbidFilter},"ewblxh");
        Map<String, List<DynamicObject>> mxMap = mxList.stream().collect(Collectors.groupingBy(d -> d.getString("sbbid")));
        List<TdzzsDynmicSourceObj> tdzzsWpxsData = getTdzzsWpxsData(nsrxxList, mxMap);
        // The list is sized to the merged row count, and the output keeps the sorted order.
        List<Map<String, Object>> maps = new ArrayList<>(tdzzsWpxsData.size());
        for (TdzzsDynmicSourceObj tdzzsWpxsDatum : tdzzsWpxsData) {
            // Each row becomes nine form#field entries, which a capacity of 16 holds without
            // resizing. taxtype is the same localized label on every row.
            HashMap<String, Object> resultMap = new HashMap<>(16);
            resultMap.put("tcret_ccxws_zb_hb#taxtype", getTDZZS());
            resultMap.put("tcret_ccxws_zb_hb#sm", tdzzsWpxsDatum.getSm());
            resultMap.put("tcret_ccxws_zb_hb#startdate", tdzzsWpxsDatum.getStartdate());
            resultMap.put("tcret_ccxws_zb_hb#enddate", tdzzsWpxsDatum.getEnddate());
            resultMap.put("tcret_ccxws_zb_hb#sl", tdzzsWpxsDatum.getSl());
            resultMap.put("tcret_ccxws_zb_hb#jsyj", tdzzsWpxsDatum.getJsyj());
            resultMap.put("tcret_ccxws_zb_hb#ynse", tdzzsWpxsDatum.getYnse());
            resultMap.put("tcret_ccxws_zb_hb#jmse", tdzzsWpxsDatum.getJmse());
            resultMap.put("tcret_ccxws_zb_hb#yjse", tdzzsWpxsDatum.getYjse());
            maps.add(resultMap);
        }
        return maps;
    }

    /**
     * Returns one row for each distinct sm, start date, end date and sl across all records, with
     * jsyj, ynse, jmse and yjse summed. An empty nsrxxList, or one where no record has detail
     * lines, gives an empty list.
     */
    private List<TdzzsDynmicSourceObj> getTdzzsWpxsData(DynamicObjectCollection nsrxxList, Map<String, List<DynamicObject>> mxMap ) {
        List<TdzzsDynmicSourceObj> dynmicSourceObjs = Lists.newArrayList();
        for (DynamicObject tdmTdzzsWpxsswTp : nsrxxList) {
            // A record with no detail rows is skipped. If any of lines 18, 20, 22, 23 or 24 is
            // missing, that amount is taken as zero.
            List<DynamicObject> mxList = mxMap.get(tdmTdzzsWpxsswTp.getString("id"));
            if (mxList == null) {
                continue;
            }
            // Each record fans out into three rows, one per category, and key picks that
            // category's column from every detail line.
            for (Map.Entry<String, MultiLangEnumBridge> tdzzssm : TDZ_SMS.entrySet()) {
                String key = tdzzssm.getKey();
                TdzzsDynmicSourceObj dynmicSourceObj = new TdzzsDynmicSourceObj();
                dynmicSourceObj.setSm(tdzzssm.getValue().loadKDString());
                dynmicSourceObj.setStartdate(DateUtils.format(tdmTdzzsWpxsswTp.getDate("skssqq")));
                dynmicSourceObj.setEnddate(DateUtils.format(tdmTdzzsWpxsswTp.getDate("skssqz")));
                dynmicSourceObj.setJsyj(mxList.stream().filter(s -> "18".equals(s.get("ewblxh"))).findFirst().map(s -> s.getBigDecimal(key)).orElse(BigDecimal.ZERO));
                dynmicSourceObj.setSl(mxList.stream().filter(s -> "20".equals(s.get("ewblxh"))).findFirst().map(s -> s.getBigDecimal(key)).orElse(BigDecimal.ZERO));
                dynmicSourceObj.setYnse(mxList.stream().filter(s -> "22".equals(s.get("ewblxh"))).findFirst().map(s -> s.getBigDecimal(key)).orElse(BigDecimal.ZERO));
                dynmicSourceObj.setJmse(mxList.stream().filter(s -> "23".equals(s.get("ewblxh"))).findFirst().map(s -> s.getBigDecimal(key)).orElse(BigDecimal.ZERO));
                dynmicSourceObj.setYjse(mxList.stream().filter(s -> "24".equals(s.get("ewblxh"))).findFirst().map(s -> s.getBigDecimal(key)).orElse(BigDecimal.ZERO));
                dynmicSourceObjs.add(dynmicSourceObj);
            }
        }
        // Rows are grouped when sm, start date, end date and sl concatenate to the same text.
        // Because sl is compared by its BigDecimal text, 0.3 and 0.30 fall into separate groups.
        // The merge function appends later rows to the first list, so encounter order is kept.
        Map<String, List<TdzzsDynmicSourceObj>> collect = dynmicSourceObjs.stream()
                .collect(Collectors.toMap(e -> e.getSm() + e.getStartdate() + e.getEnddate() + e.getSl(),
                        item -> Lists.newArrayList(item), (k1, k2) -> {
                            k1.addAll(k2);
                            return k1;
                        }));
        List<TdzzsDynmicSourceObj> dynmicResults = Lists.newArrayList();
        collect.forEach((k, v) -> {
            TdzzsDynmicSourceObj dynmicResult = new TdzzsDynmicSourceObj();
            // The group's first row becomes the result: it already holds sm, the dates and sl,
            // which match across the group, and its four amounts are overwritten with the group
            // sums.
            TdzzsDynmicSourceObj vobj = v.get(0);
            dynmicResult.setSm(vobj.getSm());
            dynmicResult.setStartdate(vobj.getStartdate());
            dynmicResult.setEnddate(vobj.getEnddate());
            BigDecimal jsyj = BigDecimal.ZERO;
            BigDecimal ynse = BigDecimal.ZERO;
            BigDecimal jmse = BigDecimal.ZERO;
            BigDecimal yjse = BigDecimal.ZERO;
            // For example, two records for the same period with ptzz sl 0.3 and jsyj 100 and 50
            // merge into one ptzz row with jsyj 150. sl is not summed because it is part of the
            // key.
            for (TdzzsDynmicSourceObj tdzzsDynmicSourceObj : v) {
                jsyj = jsyj.add(tdzzsDynmicSourceObj.getJsyj());
                ynse = ynse.add(tdzzsDynmicSourceObj.getYnse());
                jmse = jmse.add(tdzzsDynmicSourceObj.getJmse());
                yjse = yjse.add(tdzzsDynmicSourceObj.getYjse());
            }
            vobj.setJsyj(jsyj);
            vobj.setYnse(ynse);
            vobj.setJmse(jmse);
            vobj.setYjse(yjse);
            dynmicResults.add(vobj);
        });
        // The grouping map has no defined order, so rows are sorted by formatted start date and
        // then by sm, both compared as strings.
        dynmicResults.sort((a,b)->a.getStartdate().equals(b.getStartdate())?a.getSm().compareTo(b.getSm()):a.getStartdate().compareTo(b.getStartdate()));
        return dynmicResults;
    }

    /**
     * This localized label is written into every row's taxtype field.
     */
    private static String getTDZZS() {
        return ResManager.loadKDString("土地增值税", "TdzssFetchDataService_0", "taxc-tcret");
    }
}
