/*
 * Reads the summary rows of tcret_pbt_ccs_sum_tp for one declaration id and turns them into flat
 * maps for the tcret_ccxws_ccs_fb detail table. Each entry line that carries a positive jmamount
 * becomes one map. Dates are formatted to text, and the reduction code is built from the
 * deduction's number and name.
 */
package kd.taxc.tcret.business.declare.fetchdata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * @Description 车船税取数明细
 */
public class CcsDetailsFetchDataPlugin extends AbstractDynamicListBasePlugin {
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        QFilter q1 = new QFilter("sbbid", QCP.equals,bussinessParamsVo.getExtendParams().get("sbbid"));
        // Zero and negative reduction amounts are filtered out, so only entries that actually
        // reduce tax produce a row.
        QFilter q2 = new QFilter("entryentity.jmamount",">",BigDecimal.ZERO);
        // Because entry fields are selected, the result holds one flattened row per qualifying
        // entry line. Header fields such as clcbsbm and the tax period repeat on each of those
        // rows.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcret_pbt_ccs_sum_tp", "ccsbdm as clcbsbm,entryentity.jmamount as jmse,skssqq as startdate,skssqz as enddate,entryentity.taxdeduction.name as jmname,entryentity.taxdeduction.number as jmnumber", new QFilter[]{q1,q2});
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("tcret_ccxws_ccs_fb#clcbsbm", dynamicObject.get("clcbsbm"));
            map.put("tcret_ccxws_ccs_fb#startdate", DateUtils.format(dynamicObject.getDate("startdate")));
            map.put("tcret_ccxws_ccs_fb#enddate",DateUtils.format(dynamicObject.getDate("enddate")));
            // Number and name are joined with no separator, so number "01" and name "X" give
            // "01X".
            map.put("tcret_ccxws_ccs_fb#jmxzdm",dynamicObject.getString("jmnumber")+dynamicObject.getString("jmname"));
            map.put("tcret_ccxws_ccs_fb#jmse",dynamicObject.get("jmse"));
            list.add(map);
        }
        return list;
    }
}
