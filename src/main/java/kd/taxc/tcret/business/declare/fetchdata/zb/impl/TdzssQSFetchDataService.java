/*
 * Builds land appreciation tax rows for the tcret_ccxws_zb_hb form fields from records of type
 * latqs linked to one declaration. query maps the declaration id through the source mapping table
 * (tax type tdzzsqs) to tcvat_nsrxx records, then loads their detail lines from
 * tcret_tdzzs_qssy_tax grouped by record id. getTdzzsQssyData expands each record into one row per
 * category, sums amounts across rows with equal category, period and sl, and orders them by end
 * date. query finally turns each row into a map keyed by form field name.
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
 * 土地增值税清算
 */
public class TdzssQSFetchDataService implements IZbFetchDataService {
    /**
     * Each key names the detail column read for one category, and each value gives the localized
     * label stored in sm. HashMap iteration order is undefined, so the final sort fixes the output
     * order.
     */
    private static final Map<String, MultiLangEnumBridge> TDZ_SMS = new HashMap<String, MultiLangEnumBridge>() {{
        put("ptzz", new MultiLangEnumBridge("普通住宅（清算）", "TdzssQSFetchDataService_1", "taxc-tcret"));
        put("fptzz", new MultiLangEnumBridge("非普通住宅（清算）", "TdzssQSFetchDataService_2", "taxc-tcret"));
        put("qtlxfc", new MultiLangEnumBridge("其他类型房地产（清算）", "TdzssQSFetchDataService_3", "taxc-tcret"));
    }};

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        // Only mapping rows that carry this declaration id and tax type tdzzsqs supply source ids.
        Object sbbid = bussinessParamsVo.getExtendParams().get("sbbid");
        QFilter sbbIdFilter = new QFilter("sbbid", "=", sbbid);
        QFilter taxtypeFilter = new QFilter("taxtype", "=", "tdzzsqs");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(SourceRelationConstant.BDTAXR_SOURCE_MAPPING, "taxsourceid", new QFilter[]{sbbIdFilter, taxtypeFilter});
        List<Long> taxsourceids = dynamicObjects.stream().map(d -> d.getLong("taxsourceid")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", taxsourceids);
        QFilter typeFiter = new QFilter("type", "=", "latqs");
        // Narrows the linked records to type latqs. Their ids are matched against the sbbid of the
        // detail lines.
        DynamicObjectCollection nsrxxList = QueryServiceHelper.query("tcvat_nsrxx", "id,taxsourceid,skssqq,skssqz", new QFilter[]{qFilter, typeFiter});
        List<String> sbbids = nsrxxList.stream().map(s->s.getString("id")).collect(Collectors.toList());
        QFilter sbbidFilter = new QFilter("sbbid", "in", sbbids);
        // Lines are fetched in ewblxh order and grouped by sbbid. A record without lines has no
        // map entry.
        DynamicObjectCollection mxList = QueryServiceHelper.query("tcret_tdzzs_qssy_tax", "sbbid,ewblxh,ptzz,fptzz,qtlxfc,hj", new QFilter[]{sbbidFilter},"ewblxh");
        Map<String, List<DynamicObject>> mxMap = mxList.stream().collect(Collectors.groupingBy(d -> d.getString("sbbid")));
            List<TdzzsDynmicSourceObj> tdzzsQsxsData = getTdzzsQssyData(nsrxxList, mxMap);
        // Capacity equals the merged row count, and the order follows the sorted rows.
        List<Map<String, Object>> maps = new ArrayList<>(tdzzsQsxsData.size());
        for (TdzzsDynmicSourceObj tdzzsQsxsDatum : tdzzsQsxsData) {
            // Nine form#field entries fit in capacity 16 without a resize. taxtype gets the same
            // localized label on every row.
            HashMap<String, Object> resultMap = new HashMap<>(16);
            resultMap.put("tcret_ccxws_zb_hb#taxtype", getTDZZS());
            resultMap.put("tcret_ccxws_zb_hb#sm", tdzzsQsxsDatum.getSm());
            resultMap.put("tcret_ccxws_zb_hb#startdate", tdzzsQsxsDatum.getStartdate());
            resultMap.put("tcret_ccxws_zb_hb#enddate", tdzzsQsxsDatum.getEnddate());
            resultMap.put("tcret_ccxws_zb_hb#sl", tdzzsQsxsDatum.getSl());
            resultMap.put("tcret_ccxws_zb_hb#jsyj", tdzzsQsxsDatum.getJsyj());
            resultMap.put("tcret_ccxws_zb_hb#ynse", tdzzsQsxsDatum.getYnse());
            resultMap.put("tcret_ccxws_zb_hb#jmse", tdzzsQsxsDatum.getJmse());
            resultMap.put("tcret_ccxws_zb_hb#yjse", tdzzsQsxsDatum.getYjse());
            maps.add(resultMap);
        }
        return maps;
    }

    /**
     * Produces one row per distinct sm, start date, end date and sl, with jsyj, ynse, jmse and
     * yjse summed over all records sharing them. If no record has detail lines, the list is empty.
     */
    private List<TdzzsDynmicSourceObj> getTdzzsQssyData(DynamicObjectCollection nsrxxList, Map<String, List<DynamicObject>> mxMap ) {
        List<TdzzsDynmicSourceObj> dynmicSourceObjs = Lists.newArrayList();
        for (DynamicObject qssy : nsrxxList) {
            // A record with no detail rows gives null here and is skipped. If any of lines 23, 25,
            // 27, 28 or 29 is missing, its amount is read as zero.
            List<DynamicObject> mxList = mxMap.get(qssy.getString("id"));
            if (mxList == null) {
                continue;
            }
            // Three rows are made per record, one for each category, and key selects that
            // category's column in the detail lines.
            for (Map.Entry<String, MultiLangEnumBridge> tdzzssm : TDZ_SMS.entrySet()) {
                String key = tdzzssm.getKey();
                TdzzsDynmicSourceObj dynmicSourceObj = new TdzzsDynmicSourceObj();
                dynmicSourceObj.setSm(tdzzssm.getValue().loadKDString());
                dynmicSourceObj.setStartdate(DateUtils.format(qssy.getDate("skssqq")));
                dynmicSourceObj.setEnddate(DateUtils.format(qssy.getDate("skssqz")));
                dynmicSourceObj.setJsyj(mxList.stream().filter(s -> "23".equals(s.get("ewblxh"))).findFirst().map(d -> d.getBigDecimal(key)).orElse(BigDecimal.ZERO));
                dynmicSourceObj.setSl(mxList.stream().filter(s -> "25".equals(s.get("ewblxh"))).findFirst().map(d -> d.getBigDecimal(key)).orElse(BigDecimal.ZERO));
                dynmicSourceObj.setYnse(mxList.stream().filter(s -> "27".equals(s.get("ewblxh"))).findFirst().map(d -> d.getBigDecimal(key)).orElse(BigDecimal.ZERO));
                dynmicSourceObj.setJmse(mxList.stream().filter(s -> "28".equals(s.get("ewblxh"))).findFirst().map(d -> d.getBigDecimal(key)).orElse(BigDecimal.ZERO));
                dynmicSourceObj.setYjse(mxList.stream().filter(s -> "29".equals(s.get("ewblxh"))).findFirst().map(d -> d.getBigDecimal(key)).orElse(BigDecimal.ZERO));
                dynmicSourceObjs.add(dynmicSourceObj);
            }
        }
        // The grouping key is the concatenated text of sm, both dates and sl, so sl values
        // differing only in scale, such as 0.3 and 0.30, stay apart. Merging appends later rows
        // after earlier ones.
        Map<String, List<TdzzsDynmicSourceObj>> collect = dynmicSourceObjs.stream()
                .collect(Collectors.toMap(e -> e.getSm() + e.getStartdate() + e.getEnddate() + e.getSl(),
                        item -> Lists.newArrayList(item), (k1, k2) -> {
                            k1.addAll(k2);
                            return k1;
                        }));
        List<TdzzsDynmicSourceObj> dynmicResults = Lists.newArrayList();
        collect.forEach((k, v) -> {
            TdzzsDynmicSourceObj dynmicResult = new TdzzsDynmicSourceObj();
            // The first row of each group is reused as the result, since its sm, dates and sl are
            // shared by the group. Only its four amounts are replaced with the sums.
            TdzzsDynmicSourceObj vobj = v.get(0);
            dynmicResult.setSm(vobj.getSm());
            dynmicResult.setStartdate(vobj.getStartdate());
            dynmicResult.setEnddate(vobj.getEnddate());
            BigDecimal jsyj = BigDecimal.ZERO;
            BigDecimal ynse = BigDecimal.ZERO;
            BigDecimal jmse = BigDecimal.ZERO;
            BigDecimal yjse = BigDecimal.ZERO;
            // For example, fptzz rows from two records with the same dates and sl 0.4, holding
            // ynse 20 and 30, become one row with ynse 50. sl stays as is because it forms part of
            // the key.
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
        // Because the grouping map's order is undefined, rows are sorted by formatted end date as
        // text, and ties are ordered by sm.
        dynmicResults.sort((a,b)->a.getEnddate().equals(b.getEnddate())?a.getSm().compareTo(b.getSm()):a.getEnddate().compareTo(b.getEnddate()));
        return dynmicResults;
    }

    /**
     * Supplies the localized tax type label that fills taxtype in every output row.
     */
    private static String getTDZZS() {
        return ResManager.loadKDString("土地增值税", "TdzssQSFetchDataService_0", "taxc-tcret");
    }
}
