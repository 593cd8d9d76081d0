/*
 * Produces one reduction row per period, per land-appreciation project and per deduction nature
 * for the tcret_ccxws_tdzzs_fb table. The chain first maps the declaration to its linked source
 * ids. From those it finds the tcvat_nsrxx records of type latwp or latqs. It then loads the
 * reduction entry rows that belong to those records. The entry rows are grouped, each group's jmse
 * is summed, and each group gets one project-number lookup.
 */
package kd.taxc.tcret.business.declare.fetchdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.SourceRelationConstant;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * @Description 土地增值税取数明细
 */
public class TdzzsDetailsFetchDataPlugin extends AbstractDynamicListBasePlugin {
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        QFilter q1 = new QFilter("sbbid", QCP.equals, bussinessParamsVo.getExtendParams().get("sbbid"));
        // Both the prepayment and the clearing tax types are taken, so the output mixes both kinds
        // of source records.
        QFilter taxtypeFilter = new QFilter("taxtype", QCP.equals, "tdzzs")
                .or("taxtype", QCP.equals, "tdzzsqs");
        // 取土地增值税预缴和清算的所有数据
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(SourceRelationConstant.BDTAXR_SOURCE_MAPPING, "taxsourceid", new QFilter[]{q1, taxtypeFilter});
        // These ids from the mapping table are the ids of the tcvat_nsrxx records queried below.
        List<Long> taxsourceids = dynamicObjects.stream().map(d -> d.getLong("taxsourceid")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", QCP.in, taxsourceids);
        QFilter typeFilter = new QFilter("type", QCP.equals, "latwp")
                .or("type", QCP.equals, "latqs");
        // 查询所有税源
        DynamicObjectCollection nsrxxList = QueryServiceHelper.query("tcvat_nsrxx", "id,taxsourceid,skssqq,skssqz", new QFilter[]{qFilter, typeFilter});
        // 申报表id与纳税人信息的映射
        Map<Long, DynamicObject> nsrxxMap = nsrxxList.stream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d));
        // Collectors.toMap above throws IllegalStateException if two records share an id. Here the
        // same record ids become the sbbid values used to find the reduction entries.
        List<Long> sbbids = nsrxxList.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
        // 查询基础减免明细表数据
        QFilter sbbidFilter = new QFilter("sbbid", QCP.in, sbbids);
        // Full objects are loaded, not flat query rows, so that taxdeduction.number and
        // taxdeduction.name can be read from each row later.
        DynamicObject[] mxList = BusinessDataServiceHelper.load("tcret_wp_jm_entry_tp",
                "houtype,taxdeduction,sbbid,jmse", new QFilter[]{sbbidFilter});
        // 将明细数据按照税期起、税期止、项目和减免性质进行分组，得到一个项目下所有时间段的明细数据
        Map<String, List<DynamicObject>> groupedMxData =
                Arrays.stream(mxList).collect(Collectors
                        .groupingBy(d -> {
                            // Every entry's sbbid came from sbbids, so this lookup finds its
                            // record. Rows with equal start, end, taxsourceid and deduction fall
                            // into one group even if they come from different records.
                            DynamicObject nsrxx1 = nsrxxMap.get(d.getLong("sbbid"));
                            return DateUtils.format(nsrxx1.getDate("skssqq")) +
                                    DateUtils.format(nsrxx1.getDate("skssqz")) +
                                    nsrxx1.getLong("taxsourceid") + d.getString("taxdeduction");
                        }));
        List<Map<String, Object>> list = new ArrayList<>(groupedMxData.size());
        for (Map.Entry<String, List<DynamicObject>> entry : groupedMxData.entrySet()) {
            List<DynamicObject> jmList = entry.getValue();
            // Any row of a group can supply the deduction code and the record, because all rows in
            // it share the same key parts. The first one is used.
            DynamicObject jmObject = jmList.get(0);
            DynamicObject nsrxx = nsrxxMap.get(jmObject.getLong("sbbid"));
            // One query runs per group. A project id with no match leaves itemnumber null.
            DynamicObject tdzzsXm = QueryServiceHelper.queryOne("tdm_tdzzs_clearing_unit", "number", new QFilter[]{new QFilter("id", QCP.equals, nsrxx.get("taxsourceid"))});
            HashMap<String, Object> map = new HashMap<>(5);
            map.put("tcret_ccxws_tdzzs_fb#itemnumber", tdzzsXm == null ? null : tdzzsXm.get("number"));
            map.put("tcret_ccxws_tdzzs_fb#startdate", DateUtils.format(nsrxx.getDate("skssqq")));
            map.put("tcret_ccxws_tdzzs_fb#enddate", DateUtils.format(nsrxx.getDate("skssqz")));
            map.put("tcret_ccxws_tdzzs_fb#jmxzdm", jmObject.getString("taxdeduction.number") + jmObject.getString("taxdeduction.name"));
            // The group's amounts are added. For example, rows of 100 and 50 give 150.
            map.put("tcret_ccxws_tdzzs_fb#jmse", BigDecimalUtil.sumDynamicObjectAmount(jmList, "jmse"));
            list.add(map);
        }
        return list;
    }
}
