/*
 * Defines the contract for services that fetch main-table rows for one declaration, where query
 * returns one map per row. The constants give the target entity key, the copied fields, the amount
 * fields and a shared grouping query.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * @Description： 提取主表底表的接口
 */
public interface IZbFetchDataService {

    String TCRET_CCXWS_ZB_HB = "tcret_ccxws_zb_hb";

    List<String> FIELDS = Lists.newArrayList("taxtype", "sm", "sl", "startdate", "enddate", "jsyj", "ynse", "jmse");

    List<String> SCALE_2_AMOUNT_FIELDS = Lists.newArrayList("jsyj", "ynse", "jmse", "yjse", "ybse");

    String GROUP_SELECT_SQL = "select xh, taxtype,sm,org,startdate,enddate,sl,sum(ynse) as ynse,sum(jmse) as jmse,sum(jsyj) as jsyj  group by xh,taxtype,sm,org,startdate,enddate,sl";


    List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo);

}
