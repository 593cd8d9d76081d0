/*
 * Builds reduction detail rows for the tcret_ccxws_qs_fb table from tdm_qishui_dj records linked
 * to one declaration. It resolves the linked source ids and keeps only records with positive jmse.
 * Each record's synumber id is then turned into a readable source number through getSyNumber. That
 * method issues one or two extra single-row lookups per record.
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
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public class QsDetailsFetchDataPlugin extends AbstractDynamicListBasePlugin {

    private static final String TDM_TDS_BASIC_INFO = "tdm_tds_basic_info";
    private static final String TDM_FCS_BASIC_INFO = "tdm_fcs_basic_info";
    /**
     * synumber holds a source id, not the displayed number, which is why each row is passed
     * through getSyNumber.
     */
    private static final String selectFields = "synumber,jmse,startdate,enddate,jmxmmcjdm.name as jmname,jmxmmcjdm.number as jmnumber";

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        Long sbbid = (Long) bussinessParamsVo.getExtendParams().get("sbbid");
        List<Long> taxSourceIds = SourceOperateHelper.queryTaxSourceIds("tdm_qishui_dj", sbbid);
        QFilter q1 = new QFilter("id", QCP.in, taxSourceIds);
        // Only records with a reduction amount above zero are returned.
        QFilter q2 = new QFilter("jmse", QCP.large_than, new BigDecimal(0));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tdm_qishui_dj", selectFields, new QFilter[]{q1, q2});

        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            HashMap<String, Object> map = new HashMap<>();
            // The lookup runs once per record, so n records cost up to 2n extra queries.
            map.put("tcret_ccxws_qs_fb#sybh", getSyNumber(dynamicObject.getLong("synumber")));
            map.put("tcret_ccxws_qs_fb#startdate", DateUtils.format(dynamicObject.getDate("startdate")));
            map.put("tcret_ccxws_qs_fb#enddate", DateUtils.format(dynamicObject.getDate("enddate")));
            // If either the deduction number or name is null, the code field gets a single space
            // instead of a concatenated string.
            if ((null != dynamicObject.getString("jmnumber")) && (null != dynamicObject.getString("jmname"))) {
                map.put("tcret_ccxws_qs_fb#jmxzdm", dynamicObject.getString("jmnumber") + dynamicObject.getString("jmname"));
            } else {
                map.put("tcret_ccxws_qs_fb#jmxzdm", " ");
            }
            map.put("tcret_ccxws_qs_fb#jmse", dynamicObject.get("jmse"));
            list.add(map);
        }
        return list;
    }

    // 税源编号先查土地税源，查不到再查房产税源
    private static String getSyNumber(Long id) {
        // The same id filter is used for both tables. If an id exists in both, the land table's
        // number wins.
        QFilter q1 = new QFilter("id", QCP.equals, id);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(TDM_TDS_BASIC_INFO, "number", new QFilter[]{q1});
        if (dynamicObject == null) {
            dynamicObject = QueryServiceHelper.queryOne(TDM_FCS_BASIC_INFO, "number", new QFilter[]{q1});
        }
        // If neither table holds the id, no source number is returned.
        return dynamicObject == null ? null : dynamicObject.getString("number");
    }
}
