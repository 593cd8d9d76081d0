/*
 * Builds summary-declaration rows for the stamp tax from its tax-source table and returns them as
 * field maps. query filters source rows by sbbid and, only when taxlimit is single, also by a
 * start date no later than the declare month. The selected fields are renamed to the summary's
 * field names, rows with equal keys are summed in memory, and DataSetUtils converts the result
 * into maps for the tcret_ccxws_zb_hb entity.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.declare.fetchdata.zb.IZbFetchDataService;
import kd.taxc.tcret.common.utils.DataSetUtils;

public class YhsFetchDataService implements IZbFetchDataService {

    /**
     * Output fields in the maps; xh and org are grouped on but are not in this list.
     */
    private final static List<String> YHS_FIELDS =
            Lists.newArrayList("taxtype", "sm", "sl", "startdate", "enddate", "jsyj", "ynse", "jmse", "yjse");

    /**
     * Groups by xh, taxtype, sm, org, dates and rate and sums the four amounts, so two rows for
     * the same item, period, rate and org with ynse 10 and 5 become one row with ynse 15.
     */
    private final static String YHS_SELECT_SQL = "select xh, taxtype,sm,org,startdate,enddate,sl,sum(ynse) as ynse,sum(jmse) as jmse,sum(jsyj) as jsyj,sum(yjse) as yjse  group by xh,taxtype,sm,org,startdate,enddate,sl";

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {

        // Both values are cast directly, so a different type in the extend params throws
        // ClassCastException.
        Long sbbid = (Long)bussinessParamsVo.getExtendParams().get("sbbid");
        String declaremonth = (String)bussinessParamsVo.getExtendParams().get("declaremonth");
        // sbbid，按次申报时另加 税款所属期起 <= 申报月份
        QFilter qFilter = new QFilter("sbbid", "=", sbbid);
        QFilter declaremonthFilter = new QFilter("skssqq", "<=", DateUtils.stringToDate(declaremonth));
        DataSet queryDataSet;
        String taxlimit = (String)bussinessParamsVo.getExtendParams().get("taxlimit");
        // Only the single case adds the declare-month filter; otherwise every row with the sbbid
        // is read.
        if("single".equals(taxlimit)) {
            // The localized label is embedded as a quoted literal and xh is fixed at 4 for every
            // row.
            queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "tcret_yhs_tax_source_info_tp", "4 as xh,'"+getYHS()+"' as taxtype,taxitem.name as sm,org,skssqq as startdate,skssqz as enddate,taxrate as sl,ynse,deducttax as jmse,verifybasis as jsyj,yjse", new QFilter[]{qFilter, declaremonthFilter}, "skssqq asc");
        } else {
            queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "tcret_yhs_tax_source_info_tp", "4 as xh,'"+getYHS()+"' as taxtype,taxitem.name as sm,org,skssqq as startdate,skssqz as enddate,taxrate as sl,ynse,deducttax as jmse,verifybasis as jsyj,yjse", new QFilter[]{qFilter}, "skssqq asc");
        }
        // 聚合元数据，有多行相同数据，进行元素聚合
        DataSet dataSet = queryDataSet.executeSql(YHS_SELECT_SQL);
        // Amount fields listed in SCALE_2_AMOUNT_FIELDS are handed to the converter for
        // two-decimal scaling.
        return DataSetUtils.dataSet2ListMap(dataSet, "tcret_ccxws_zb_hb", YHS_FIELDS, IZbFetchDataService.SCALE_2_AMOUNT_FIELDS);
    }
    private static String getYHS() {
        return ResManager.loadKDString("印花税", "YhsFetchDataService_0", "taxc-tcret");
    }
}
