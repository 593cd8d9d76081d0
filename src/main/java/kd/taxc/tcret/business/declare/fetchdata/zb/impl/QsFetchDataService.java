/*
 * Fetches deed tax rows from tdm_qishui_dj for the tax sources of one declaration. It merges them
 * with the shared grouping query and converts them to keyed maps.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.declare.fetchdata.zb.IZbFetchDataService;
import kd.taxc.tcret.common.utils.DataSetUtils;

public class QsFetchDataService implements IZbFetchDataService {
	@Override
	public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
		Long sbbid = (Long) bussinessParamsVo.getExtendParams().get("sbbid");
		// Only tax source ids linked to sbbid are queried, and sbbid must be a Long or the cast
		// throws.
		List<Long> taxSourceIds = SourceOperateHelper.queryTaxSourceIds("tdm_qishui_dj", sbbid);
		QFilter qFilter = new QFilter("id", "in", taxSourceIds);
		// Rows get xh 7, the localized tax name and a fixed sm of -. Grouping therefore merges all
		// sources that share org, period and rate.
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"tdm_qishui_dj",
			"7 as xh,'" + getQS()+ "' as taxtype,'-' as sm,org,startdate,enddate,sysl as sl,ynse,jmse,jsjg as jsyj",
			new QFilter[]{qFilter}, "startdate asc");
		dataSet = dataSet.executeSql(GROUP_SELECT_SQL);
		return DataSetUtils.dataSet2ListMap(dataSet,IZbFetchDataService.TCRET_CCXWS_ZB_HB, IZbFetchDataService.FIELDS, IZbFetchDataService.SCALE_2_AMOUNT_FIELDS);
	}
	private static String getQS(){
        return ResManager.loadKDString("契税", "QsFetchDataService_0", "taxc-tcret");
    }
}
