/*
 * Fetches vehicle and vessel tax rows for one declaration from tcret_pbt_ccs_sum_tp. It merges
 * them with the shared grouping query and converts them to keyed maps.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.declare.fetchdata.zb.IZbFetchDataService;
import kd.taxc.tcret.common.utils.DataSetUtils;

public class CcsFetchDataService implements IZbFetchDataService {
	@Override
	public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
		DataSet dataSet;
		DataSet sbbDataSets;
		// The extend parameter sbbid must hold a Long, or the cast throws. It is the only filter
		// applied.
		Long sbbid = (Long) bussinessParamsVo.getExtendParams().get("sbbid");
		QFilter qFilter = new QFilter("sbbid", "=", sbbid);
		// Each row gets xh 6 and the localized tax name, and its columns are aliased to the names
		// that GROUP_SELECT_SQL expects.
		sbbDataSets = QueryServiceHelper.queryDataSet(this.getClass().getName(),"tcret_pbt_ccs_sum_tp",
			"6 as xh,'" + getCCS() + "' as taxtype,cclx as sm,org,skssqq as startdate,skssqz as enddate,taxrate as sl,ynse,jmse,taxbasis as jsyj",
			new QFilter[]{qFilter}, "skssqq asc");
		// Rows with the same tax item, org, period and rate become one row with summed ynse, jmse
		// and jsyj.
		dataSet = sbbDataSets.executeSql(GROUP_SELECT_SQL);
		return DataSetUtils.dataSet2ListMap(dataSet,IZbFetchDataService.TCRET_CCXWS_ZB_HB, IZbFetchDataService.FIELDS, IZbFetchDataService.SCALE_2_AMOUNT_FIELDS);
	}
	private static String getCCS(){
        return ResManager.loadKDString("车船税", "CcsFetchDataService_0", "taxc-tcret");
    }
}
