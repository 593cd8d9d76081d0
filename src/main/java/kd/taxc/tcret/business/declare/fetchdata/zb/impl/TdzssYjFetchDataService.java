/*
 * Collects land value-added tax prepayment rows for a summary declaration and returns them as
 * field maps. query follows the sbbid in the request through the source-mapping table to
 * taxpayer-info records, then to the detail rows that carry those records' ids. getTdzzsYjsyxxData
 * turns each detail row into a source object and merges rows that share description, period and
 * rate. The merged rows are sorted by start date and description, then written into maps keyed
 * under the tcret_ccxws_zb_hb entity.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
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
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.declare.fetchdata.TdzzsDynmicSourceObj;
import kd.taxc.tcret.business.declare.fetchdata.zb.IZbFetchDataService;

public class TdzssYjFetchDataService implements IZbFetchDataService {
    /**
     * Maps the three recognized buildingtype ids to localized descriptions; a detail row with any
     * other buildingtype gets no sm, so the merge key starts with the text null.
     */
    private final static Map<Long, MultiLangEnumBridge> SM = new HashMap<Long, MultiLangEnumBridge>() {{
        put(1361446970413048832L, new MultiLangEnumBridge("普通住宅（预征）", "TdzssYjFetchDataService_0", "taxc-tcret"));
        put(1361446970413048833L, new MultiLangEnumBridge("非普通住宅（预征）", "TdzssYjFetchDataService_1", "taxc-tcret"));
        put(1361446970413048834L, new MultiLangEnumBridge("其他类型房地产（预征）", "TdzssYjFetchDataService_2", "taxc-tcret"));
    }};

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        //根据税源明细，sbbid查询到 申报表，然后根据明细行次查询到对应的 应纳税额、应缴税额

        Object sbbid = bussinessParamsVo.getExtendParams().get("sbbid");
        // Nothing is checked for sbbid being absent; the filter is built with whatever value the
        // extend params hold.
        QFilter q1 = new QFilter("sbbid", "=", sbbid);
        QFilter taxtypeFilter = new QFilter("taxtype", "=", "tdzzsyj");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(SourceRelationConstant.BDTAXR_SOURCE_MAPPING, "taxsourceid", new QFilter[]{q1, taxtypeFilter});

        // These source ids become the id filter on taxpayer-info records, and only records of type
        // latyj are kept.
        List<Long> taxsourceids = dynamicObjects.stream().map(d -> d.getLong("taxsourceid")).collect(Collectors.toList());

        QFilter qFilter = new QFilter("id", "in", taxsourceids);
        QFilter typeFiter = new QFilter("type", "=", "latyj");
        DynamicObjectCollection nsrxxList = QueryServiceHelper.query("tcvat_nsrxx", "id,taxsourceid,skssqq,skssqz", new QFilter[]{qFilter, typeFiter});

        // The taxpayer-info ids are turned into strings because detail rows are later grouped by
        // getString("sbbid") and looked up by getString("id"), so both sides must match as text.
        List<String> sbbids = nsrxxList.stream().map(s -> s.getString("id")).collect(Collectors.toList());

        QFilter sbbidFilter = new QFilter("sbbid", "in", sbbids);
        QFilter ewblxhFilter = new QFilter("ewblxh", "!=", "sum"); //汇总行不做处理

        // Ordering by ewblxh keeps each group's list in line order, so the first row of a merged
        // group comes from the lowest line number.
        DynamicObjectCollection mxList = QueryServiceHelper.query("tcret_tdzzssy_mx", "sbbid,ewblxh,buildingtype,subbuildingtype,yssr,hbsr,swjqtsr,stxssr,yzl,ynse,bqyjse,bqybtse", new QFilter[]{sbbidFilter, ewblxhFilter}, "ewblxh");

        Map<String, List<DynamicObject>> mxMap = mxList.stream().collect(Collectors.groupingBy(d -> d.getString("sbbid")));

        List<TdzzsDynmicSourceObj> tdzzsYjsyxxData = getTdzzsYjsyxxData(nsrxxList, mxMap);

        List<Map<String, Object>> maps = new ArrayList<>(tdzzsYjsyxxData.size());
        for (TdzzsDynmicSourceObj tdzzsYjsyxxDatum : tdzzsYjsyxxData) {

            HashMap<String, Object> resultMap = new HashMap<>(16);

            // Each output map uses the tcret_ccxws_zb_hb# prefix plus a field name, and taxtype is
            // the same localized label on every row.
            resultMap.put("tcret_ccxws_zb_hb#taxtype", getTDZZS());
            resultMap.put("tcret_ccxws_zb_hb#sm", tdzzsYjsyxxDatum.getSm());
            resultMap.put("tcret_ccxws_zb_hb#startdate", tdzzsYjsyxxDatum.getStartdate());
            resultMap.put("tcret_ccxws_zb_hb#enddate", tdzzsYjsyxxDatum.getEnddate());
            resultMap.put("tcret_ccxws_zb_hb#sl", tdzzsYjsyxxDatum.getSl());
            resultMap.put("tcret_ccxws_zb_hb#jsyj", tdzzsYjsyxxDatum.getJsyj());
            resultMap.put("tcret_ccxws_zb_hb#ynse", tdzzsYjsyxxDatum.getYnse());
            resultMap.put("tcret_ccxws_zb_hb#jmse", tdzzsYjsyxxDatum.getJmse());
            resultMap.put("tcret_ccxws_zb_hb#yjse", tdzzsYjsyxxDatum.getYjse());

            maps.add(resultMap);
        }

        return maps;
    }

    private List<TdzzsDynmicSourceObj> getTdzzsYjsyxxData(DynamicObjectCollection nsrxxList, Map<String, List<DynamicObject>> mxMap) {
        List<TdzzsDynmicSourceObj> dynmicSourceObjs = Lists.newArrayList();
        for (DynamicObject nsrxx : nsrxxList) {
            // A taxpayer-info record with no matching detail rows gives a null or empty list and
            // adds nothing.
            List<DynamicObject> mxList = mxMap.get(nsrxx.getString("id"));

            if (EmptyCheckUtils.isNotEmpty(mxList)) {
                for (DynamicObject mx : mxList) {
                    TdzzsDynmicSourceObj dynmicSourceObj = new TdzzsDynmicSourceObj();
                    MultiLangEnumBridge buildingtype = SM.get(mx.getLong("buildingtype"));
                    if (null != buildingtype) {
                        dynmicSourceObj.setSm(buildingtype.loadKDString());
                    }
                    // Dates are kept as formatted strings, so both the merge key and the final
                    // sort compare text.
                    dynmicSourceObj.setStartdate(DateUtils.format(nsrxx.getDate("skssqq")));
                    dynmicSourceObj.setEnddate(DateUtils.format(nsrxx.getDate("skssqz")));
                    // The computation base comes from yssr and the rate from yzl.
                    dynmicSourceObj.setJsyj(mx.getBigDecimal("yssr"));
                    dynmicSourceObj.setSl(mx.getBigDecimal("yzl"));
                    dynmicSourceObj.setYnse(mx.getBigDecimal("ynse"));
                    // No source field is read for the reduction amount, so it is zero here and
                    // stays zero after merging.
                    dynmicSourceObj.setJmse(BigDecimal.ZERO);

                    dynmicSourceObj.setYjse(mx.getBigDecimal("bqyjse"));

                    dynmicSourceObjs.add(dynmicSourceObj);
                }
            }
        }
        //合并税源明细中，征收品目、期间、税率都相同的数据，将计税依据、应纳税额、减免税额、已缴税额汇总展示
        List<TdzzsDynmicSourceObj> dynmicResults = Lists.newArrayList();
        // The key joins sm, start date, end date and rate as text; BigDecimal.toString keeps
        // scale, so rates 0.02 and 0.020 land in separate groups. toMap builds a HashMap, so group
        // order is arbitrary until the sort below.
        Map<String, List<TdzzsDynmicSourceObj>> collect = dynmicSourceObjs.stream().collect(
                Collectors.toMap(e -> e.getSm() + e.getStartdate() + e.getEnddate() + e.getSl(),
                        item -> Lists.newArrayList(item),
                        (k1, k2) -> {
                            k1.addAll(k2);
                            return k1;
                        }));
        collect.forEach((k, v) -> {
            TdzzsDynmicSourceObj dynmicResult = new TdzzsDynmicSourceObj();
            // The first object of each group supplies description and dates and receives the
            // totals; for two rows with ynse 100 and 50 the group yields one row with ynse 150.
            TdzzsDynmicSourceObj vobj = v.get(0);
            dynmicResult.setSm(vobj.getSm());
            dynmicResult.setStartdate(vobj.getStartdate());
            dynmicResult.setEnddate(vobj.getEnddate());
            BigDecimal jsyj = BigDecimal.ZERO;
            BigDecimal ynse = BigDecimal.ZERO;
            BigDecimal jmse = BigDecimal.ZERO;
            BigDecimal yjse = BigDecimal.ZERO;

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

        // Results sort by formatted start date as strings, then by sm, rows without sm last. This
        // depends on DateUtils.format producing text that sorts in date order.
        dynmicResults.sort((a, b) -> a.getStartdate().equals(b.getStartdate()) ? Comparator.nullsLast(String::compareTo).compare(a.getSm(), b.getSm()) :
                a.getStartdate().compareTo(b.getStartdate()));
        return dynmicResults;
    }

    /**
     * Localized label written into every row's taxtype field.
     */
    private static String getTDZZS() {
        return ResManager.loadKDString("土地增值税",
                "TdzssYjFetchDataService_3",
                "taxc-tcret");
    }
}
