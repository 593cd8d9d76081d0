/*
 * Collects reduction detail rows for the tcret_ccxws_hbs_fb table from two source tables tied to
 * one declaration. SourceOperateHelper first resolves the source ids linked to the declaration,
 * separately for tdm_pollution_air_water and tdm_solid_waste_info. Only rows with a reduction
 * reference set are queried. The air/water rows come first, then the solid-waste rows, and all of
 * them share the same map keys.
 */
package kd.taxc.tcret.business.declare.fetchdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * @Description 环保税取数明细
 */
public class HbsDetailsFetchDataPlugin extends AbstractDynamicListBasePlugin {
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        // The cast requires the extended param to be a Long. Any other numeric type fails with
        // ClassCastException.
        Long sbbid = (Long) bussinessParamsVo.getExtendParams().get("sbbid");
        //大气和水
        List<Long> taxSourceIds1 = SourceOperateHelper.queryTaxSourceIds("tdm_pollution_air_water", sbbid);
        QFilter q1 = new QFilter("id",QCP.in,taxSourceIds1);
        // Comparing the reference field to 0 keeps only rows that point at a reduction item.
        QFilter q2 = new QFilter("jmxzdmhxmmc","!=",0);
        DynamicObjectCollection dynamicObjects1 = QueryServiceHelper.query("tdm_pollution_air_water", "number as sybh,wrwlb.projectname as wrwlb,wrwmc.projectname as wrwmc,month as startdate,monthend as enddate,jmse,jmxzdmhxmmc.number as jmnumber,jmxzdmhxmmc.name as jmname", new QFilter[]{q1,q2});
        //固废
        List<Long> taxSourceIds2 = SourceOperateHelper.queryTaxSourceIds("tdm_solid_waste_info", sbbid);
        QFilter q3 = new QFilter("id",QCP.in,taxSourceIds2);
        QFilter q4 = new QFilter("taxdeduction","!=",0);
        // This table has no end-month field, so enddate is not selected here and is derived later
        // from the start month.
        DynamicObjectCollection dynamicObjects2 = QueryServiceHelper.query("tdm_solid_waste_info", "number as sybh,wrwlb.projectname as wrwlb,wrwmc.projectname as wrwmc,month as startdate,jmse,taxdeduction.number as jmnumber,taxdeduction.name as jmname", new QFilter[]{q3,q4});

        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects1) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("tcret_ccxws_hbs_fb#sybh", dynamicObject.get("sybh"));
            map.put("tcret_ccxws_hbs_fb#wrwlb",dynamicObject.get("wrwlb"));
            map.put("tcret_ccxws_hbs_fb#wrwmc",dynamicObject.get("wrwmc"));
            // Dates from the air/water table are passed through unformatted, unlike the
            // solid-waste enddate below.
            map.put("tcret_ccxws_hbs_fb#startdate",dynamicObject.get("startdate"));
            map.put("tcret_ccxws_hbs_fb#enddate",dynamicObject.get("enddate"));
            map.put("tcret_ccxws_hbs_fb#jmxzdm",dynamicObject.getString("jmnumber")+dynamicObject.getString("jmname"));
            map.put("tcret_ccxws_hbs_fb#jmse",dynamicObject.get("jmse"));
            list.add(map);
        }

        for (DynamicObject dynamicObject : dynamicObjects2) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("tcret_ccxws_hbs_fb#sybh", dynamicObject.get("sybh"));
            map.put("tcret_ccxws_hbs_fb#wrwlb",dynamicObject.get("wrwlb"));
            map.put("tcret_ccxws_hbs_fb#wrwmc",dynamicObject.get("wrwmc"));
            map.put("tcret_ccxws_hbs_fb#startdate",dynamicObject.get("startdate"));
            //结束日期用月取最后一天
            map.put("tcret_ccxws_hbs_fb#enddate",DateUtils.format(DateUtils.getLastDateOfMonth(dynamicObject.getDate("startdate"))));
            map.put("tcret_ccxws_hbs_fb#jmxzdm",dynamicObject.getString("jmnumber")+dynamicObject.getString("jmname"));
            map.put("tcret_ccxws_hbs_fb#jmse",dynamicObject.get("jmse"));
            list.add(map);
        }
        return list;
    }
}
