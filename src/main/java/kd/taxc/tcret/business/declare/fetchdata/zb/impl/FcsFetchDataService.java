/*
 * Builds main-table rows for land use tax and property tax from three summary entities of one
 * declaration. query reads the extend parameters, builds the filters and picks one of four
 * post-queries. It runs that same post-query over each source, then unions the three results and
 * orders them by xh before converting them to keyed maps. Tax names and item names come from
 * localized strings.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.declare.fetchdata.zb.IZbFetchDataService;
import kd.taxc.tcret.common.utils.DataSetUtils;

public class FcsFetchDataService implements IZbFetchDataService {
	private static final String GROUP_SELECT_SQL = "select xh, taxtype,sm,org,startdate,enddate,sl,sum(ynse) as ynse,sum(jmse) as jmse,sum(jsyj) as jsyj  group by xh,taxtype,sm,org,startdate,enddate,sl";

	/**
	 * Groups the same way as GROUP_SELECT_SQL, but each ynse is halved before summing. For
	 * example, two rows with ynse 100 and 60 give 80.
	 */
	private static final String GROUP_SELECT_HALF_YNSE_SQL = "select xh, taxtype,sm,org,startdate,enddate,sl,sum(ynse/2) as ynse,sum(jmse) as jmse,sum(jsyj) as jsyj  group by xh,taxtype,sm,org,startdate,enddate,sl";

	/**
	 * Passes rows through without grouping, so each source row stays a separate output row.
	 */
	private static final String SELECT_SQL = "select xh, taxtype,sm,org,startdate,enddate,sl,ynse,jmse,jsyj";

	/**
	 * Also groups by number, which is not selected, so rows that differ only in number stay apart,
	 * each with halved ynse.
	 */
	private static final String NUMBER_GROUP_SELECT_HALF_YNSE_SQL = "select xh, taxtype,sm,org,startdate,enddate,sl,sum(ynse/2) as ynse,sum(jmse) as jmse,sum(jsyj) as jsyj  group by xh,taxtype,sm,org,number,startdate,enddate,sl";

	@Override
	public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
		Object sbbid = bussinessParamsVo.getExtendParams().get("sbbid");
		String detaildeclare = (String) bussinessParamsVo.getExtendParams().get("detaildeclare");
		String reliefPolicy = (String) bussinessParamsVo.getExtendParams().get("reliefPolicy");
		// sbbid always filters. The isxgm filter is added only for detail declarations without a
		// relief policy.
		QFilter[] qFilters = buildQFilterList(sbbid, detaildeclare, reliefPolicy);

		String sql=getQuerySql(detaildeclare, reliefPolicy);

		// Land use tax rows get xh 1 and their land level as sm. Rent-based and price-based
		// property tax rows below get xh 2 and 3 with fixed item names.
		DataSet dataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "tcret_pbt_tds_sum_tp",
				"1 as xh,'" + getTDS() + "' as taxtype,landlevel as sm,org,number,skssqq as startdate,skssqz as enddate,taxstandard as sl,currentpayable as ynse,taxlimit,currentjmamount as jmse,taxbasis as jsyj",
				qFilters, "skssqq asc");
		DataSet select1 = dataSet1.executeSql(sql);
		DataSet dataSet2 = QueryServiceHelper.queryDataSet(this.getClass().getName(),"tcret_pbt_fcs_hire_sum_tp",
				"2 as xh,'" + getFcs() + "' as taxtype,'" + getCZFCS() + "' as sm,org,number,skssqq as startdate,skssqz as enddate,taxrate as sl,currentpayable as ynse,taxlimit,currentjmamount as jmse,currental as jsyj",
				qFilters, "skssqq asc");
		DataSet select2 = dataSet2.executeSql(sql);
		DataSet dataSet3 = QueryServiceHelper.queryDataSet(this.getClass().getName(),"tcret_pbt_fcs_price_sum_tp",
				"3 as xh,'" + getFcs() + "' as taxtype,'" + getCJFCS() + "' as sm,org,number,skssqq as startdate,skssqz as enddate,taxrate as sl,currentpayable as ynse,taxlimit,currentjmamount as jmse,taxbasis as jsyj",
				qFilters, "skssqq asc");
		DataSet select3 = dataSet3.executeSql(sql);
		// Ordering by xh places land use rows first, then rent-based rows, then price-based rows.
		DataSet orderedDataSet = select1.union(select2, select3).orderBy(new String[]{"xh asc"});
		return DataSetUtils.dataSet2ListMap(orderedDataSet, IZbFetchDataService.TCRET_CCXWS_ZB_HB, IZbFetchDataService.FIELDS, IZbFetchDataService.SCALE_2_AMOUNT_FIELDS);
	}

	private QFilter[] buildQFilterList(Object sbbid, String detaildeclare, String reliefPolicy) {
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("sbbid", "=", sbbid));
		// detaildeclare must be exactly the string true. A null or any other value skips the isxgm
		// filter, and so does a non-empty reliefPolicy.
		if ("true".equals(detaildeclare) && EmptyCheckUtils.isEmpty(reliefPolicy)) {
			qFilters.add(new QFilter("isxgm", "=", "0"));
		}
		return qFilters.toArray(new QFilter[0]);
	}


	private String getQuerySql(String detaildeclare, String reliefPolicy) {
		// A non-blank relief policy selects a halving query, and detaildeclare then decides
		// whether it also groups by number. For example, a set policy with detaildeclare true
		// gives NUMBER_GROUP_SELECT_HALF_YNSE_SQL, while no policy with detaildeclare false gives
		// GROUP_SELECT_SQL.
		if (StringUtil.isNotBlank(reliefPolicy)) {
			if ("true".equals(detaildeclare)) {
				return NUMBER_GROUP_SELECT_HALF_YNSE_SQL;
			}
			return GROUP_SELECT_HALF_YNSE_SQL;
		} else {
			if ("true".equals(detaildeclare)) {
				return SELECT_SQL;
			}
			return GROUP_SELECT_SQL;
		}
	}
    private static String getFcs(){
        return ResManager.loadKDString("房产税", "FcsFetchDataService_0", "taxc-tcret");
    }
    private static String getCZFCS(){
        return ResManager.loadKDString("从租计征", "FcsFetchDataService_1", "taxc-tcret");
    }
    private static String getCJFCS(){
        return ResManager.loadKDString("从价计征", "FcsFetchDataService_2", "taxc-tcret");
    }
    private static String getTDS(){
        return ResManager.loadKDString("城镇土地使用税", "FcsFetchDataService_3", "taxc-tcret");
    }
}
