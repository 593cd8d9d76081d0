/*
 * Collects environmental protection tax rows for one declaration from three tax source entities:
 * air and water pollution, solid waste and noise. query first checks whether the tax authority is
 * one organ or a direct child of it, and derives the previous quarter from the declare month. It
 * then appends to one list: five pollution filters, then solid waste, then noise. fetchByQFilter
 * groups per month on the monthly path, or per pollutant on the quarterly path, where it fills in
 * the quarter dates and looks up the tax item. fetchByQFilterNoGroup copies noise rows as
 * selected.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.declare.fetchdata.zb.IZbFetchDataService;
import kd.taxc.tcret.common.utils.DataSetUtils;
import kd.taxc.tcret.common.utils.HbsUtils;

public class HbsFetchDataService implements IZbFetchDataService {
    /**
     * Id of the tax organ whose own record and direct children switch fetching to the monthly
     * path.
     */
    private static final long TAXORGAN_XIZAN_ID = 1010868748409687313L;
    /**
     * Monthly grouping keeps startdate and enddate, so each month of a pollutant yields its own
     * row with summed amounts, including yjse.
     */
    private static final String SELECT_SQL_HBS_AY = "select xh, taxtype,wrwzszm,wrwmc,org,startdate,enddate,sl,sum(ynse) as ynse,sum(jmse) as jmse,sum(jsyj) as jsyj,sum(yjse) as yjse  group by xh,taxtype,wrwzszm,wrwmc,org,startdate,enddate,sl";
    /**
     * Quarterly grouping drops the dates, so all months of a pollutant at one rate merge into a
     * single row.
     */
    private static final String SELECT_SQL_HBS_AJ = "select xh, taxtype,wrwzszm,wrwmc,org,sl,sum(ynse) as ynse,sum(jmse) as jmse,sum(jsyj) as jsyj,sum(yjse) as yjse  group by xh,taxtype,wrwzszm,wrwmc,org,sl";
    /**
     * Same as FIELDS plus yjse, the prepaid amount copied for this tax.
     */
    private static final List<String> FIELDS_HBS = Lists.newArrayList("taxtype", "sm", "sl", "startdate", "enddate", "jsyj", "ynse", "jmse", "yjse");
    /**
     * Static and filled once at class load. Each entry drives one air and water fetch per call.
     */
    private static List<QFilter> hbsQFilters = new ArrayList<>();
    static {
        //按污染物类别及子类分别取数的过滤条件
        hbsQFilters.add(new QFilter("wrwlb.number", "=", "101").and("swrzl.number", "=", "301"));
        hbsQFilters.add(new QFilter("wrwlb.number", "=", "101").and("swrzl.number", "=", "302"));
        hbsQFilters.add(new QFilter("wrwlb.number", "=", "101").and("swrzl.number", "=", "303"));
        hbsQFilters.add(new QFilter("wrwlb.number", "=", "101").and("swrzl.number", "=", "304"));
        // Category 102 is taken whole, with no subcategory condition.
        hbsQFilters.add(new QFilter("wrwlb.number", "=", "102"));
    }
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        //税务机关
        String taxauthority = (String) bussinessParamsVo.getExtendParams().get("taxauthority");
        QFilter q1 = new QFilter("id", "=", TAXORGAN_XIZAN_ID);
        QFilter q2 = new QFilter("parent", "=", TAXORGAN_XIZAN_ID);
        // Loads only the organ and its direct children, so deeper descendants never match.
        DynamicObjectCollection query = QueryServiceHelper.query("bastax_taxorgan", "id", new QFilter[]{q1.or(q2)});
        //市州局是否是西藏的税务机关
        boolean isxz = query.stream().anyMatch(dynamicObject -> dynamicObject.getString("id").equals(taxauthority));
        String monthSelectFields;
        String seasonSelectFields;
        String monthSolidSelectFields;
        String seasonSolidSelectFields;
        String seasonNoiseSelectFields;

        String declaremonth = (String) bussinessParamsVo.getExtendParams().get("declaremonth");
        Date date = DateUtils.stringToDate(declaremonth);
        //所属季取纳税申报属期的上一季度
        Date startdate = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(date, -3));
        // The end is the last day of that same quarter, so a declare month in the third quarter
        // yields the second quarter's first and last day.
        Date enddate = DateUtils.getLastDateOfSeason(startdate);
        String startdateStr = DateUtils.format(startdate);
        String enddateStr = DateUtils.format(enddate);

        //大气污染物排放 业务数据查询时按具体月份取数
        monthSelectFields = "5 as xh,'" + getHBS() + "' as taxtype,wrwmc,wrwzszm,org,month as startdate,monthend as enddate,dwse as sl,ynse,wrwdls as jsyj,jmse,bqyjse as yjse";
        //大气污染物排放 底表查询时兼容未按月申报忽略月份查询年度维度
        seasonSelectFields =  "5 as xh,'" + getHBS() + "' as taxtype,wrwmc,wrwzszm,org,dwse as sl,ynse,wrwdls as jsyj,jmse,bqyjse as yjse";
        // Shared result list that every fetch appends to, so output order follows the call order
        // below.
        List<Map<String,Object>> maps = new ArrayList<>();
        Long sbbid = (Long) bussinessParamsVo.getExtendParams().get("sbbid");
        for(QFilter filter:hbsQFilters){
            fetchByQFilter(maps,sbbid,filter,isxz,startdateStr,enddateStr, monthSelectFields,
                    seasonSelectFields, "tdm_pollution_air_water");
        }

        //固体废物 业务数据查询时按具体月份取数
        monthSolidSelectFields = "5 as xh,'" + getHBS() + "' as taxtype,wrwmc,wrwzszm,org,month as startdate,endmonth as enddate,dwse as sl,ynse,wrwpfl as jsyj,jmse,bqyjse as yjse";
        //固体废物 底表查询时兼容未按月申报忽略月份查询年度维度
        seasonSolidSelectFields =  "5 as xh,'" + getHBS() + "' as taxtype,wrwmc,wrwzszm,org,dwse as sl,ynse,wrwpfl as jsyj,jmse,bqyjse as yjse";

        // Solid waste uses the same two-path logic on its own entity, with wrwpfl as the basis and
        // endmonth as the end.
        QFilter filter = new QFilter("wrwlb.number", "=", "104");
        fetchByQFilter(maps,sbbid,filter,isxz,startdateStr,enddateStr,monthSolidSelectFields,
                seasonSolidSelectFields, "tdm_solid_waste_info");

        // 噪声 取数是按季取数
        seasonNoiseSelectFields = "'"+enddateStr+"' as enddate,'"+startdateStr+"' as startdate,5 as xh,'" + getHBS() + "' as taxtype,org,entryentity.dwse as sl,entryentity.sm as sm,entryentity.ynse as ynse," +
                "entryentity.jsyj as jsyj,0 as jmse,entryentity.bqyjse as yjse";
        // Noise rows already carry the quarter dates and a zero jmse from the select, so they are
        // copied without grouping or lookup.
        fetchByQFilterNoGroup(maps,sbbid,seasonNoiseSelectFields,"tdm_noise_info");
        return maps;
    }

    private void fetchByQFilterNoGroup(List<Map<String, Object>> maps, Long sbbid, String seasonNoiseSelectFields, String entityName) {
        // Limits the query to the tax sources that SourceOperateHelper links to this declaration.
        List<Long> taxSourceIds = SourceOperateHelper.queryTaxSourceIds(entityName, sbbid);
        QFilter qFilter = new QFilter("id", "in", taxSourceIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),entityName,
                seasonNoiseSelectFields,
                new QFilter[]{qFilter},"month asc");
        while (dataSet.hasNext()) {
            HashMap<String, Object> resultMap = new HashMap<>(16);
            Row row=dataSet.next();
            for (String field : FIELDS_HBS) {
                // Keys take the form tcret_ccxws_zb_hb#field, e.g. tcret_ccxws_zb_hb#ynse, and
                // each value is read from the same-named column.
                String key = String.format("%s#%s", IZbFetchDataService.TCRET_CCXWS_ZB_HB, field);
                resultMap.put(key,row.get(field));
            }
            maps.add(resultMap);
        }
    }

    /**
     * Runs one filtered query on entityName, limited to the declaration's tax sources, and appends
     * its rows to maps. isxz selects monthField with monthly grouping; otherwise seasonField with
     * quarterly grouping is used.
     */
    private void fetchByQFilter(List<Map<String, Object>> maps, Long sbbid, QFilter filter, boolean isxz, String startdateStr, String enddateStr,
                                String monthField,String seasonField, String entityName) {
        List<Long> taxSourceIds = SourceOperateHelper.queryTaxSourceIds(entityName, sbbid);
        QFilter qFilter = new QFilter("id", "in", taxSourceIds);
        List<QFilter> filters = Arrays.asList(filter, qFilter);
        if (isxz) {
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),entityName,
                    monthField,filters.toArray(new QFilter[]{}),"month asc");
            DataSet select = dataSet.executeSql(SELECT_SQL_HBS_AY);
            maps.addAll(DataSetUtils.dataSet2ListMap4Hbs(select, IZbFetchDataService.TCRET_CCXWS_ZB_HB, FIELDS_HBS, IZbFetchDataService.SCALE_2_AMOUNT_FIELDS));
        } else {
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),entityName,
                    seasonField,filters.toArray(new QFilter[]{}),"month asc");
            DataSet select = dataSet.executeSql(SELECT_SQL_HBS_AJ);
            while (select.hasNext()) {
                HashMap<String, Object> resultMap = new HashMap<>(16);
                Row row=select.next();
                // Grouped rows have no date or sm column. The quarter strings fill startdate and
                // enddate, and sm is looked up from wrwzszm and wrwmc. Other fields, amounts
                // included, are copied as returned, without the amount field list used on the
                // monthly path.
                for (String field : FIELDS_HBS) {
                    String key = String.format("%s#%s", IZbFetchDataService.TCRET_CCXWS_ZB_HB, field);
                    if("startdate".equals(field)){
                        resultMap.put(key,startdateStr);
                    }else if("enddate".equals(field)){
                        resultMap.put(key,enddateStr);
                    }else if("sm".equals(field)){
                        Long wrwzszm = row.getLong("wrwzszm");
                        Long wrwmc = row.getLong("wrwmc");
                        resultMap.put(key,HbsUtils.doQueryTaxItem(wrwzszm,wrwmc));
                    }else{
                        resultMap.put(key,row.get(field));
                    }
                }

                maps.add(resultMap);
            }
        }
    }
    private static String getHBS(){
        return ResManager.loadKDString("环境保护税", "HbsFetchDataService_0", "taxc-tcret");
    }
}
