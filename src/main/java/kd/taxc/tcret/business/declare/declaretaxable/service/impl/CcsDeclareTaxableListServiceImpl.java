/*
 * Builds the vehicle and vessel tax declaration list for a declaration date. Both sources are
 * limited to orgs that passed the license check and to enabled records that are not withheld. A
 * record must also have a declaration month equal to the date's month, a registration or ownership
 * date no later than year end, and either no close date or one from the year's start. The two
 * queries project the same org and taxauthority columns so their union lines up. Each distinct
 * pair becomes one map with the CCS category, the whole year as its period and the declaration
 * date as its month.
 */
package kd.taxc.tcret.business.declare.declaretaxable.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxableListEnum;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.declareitem.service.impl.QsDeclareItemListServiceImpl;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

public class CcsDeclareTaxableListServiceImpl implements DeclareTaxableListService {

    @Override
    public List<Map<String, Object>> queryDeclareTaxableList(Map<Long, Boolean> licenseMap, Date declareDate) {
        List<Long> orgList = PbtDeclareUtil.getLicenseCheckSuccessOrgList(licenseMap);
        //未删除的
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        //不是代扣代缴
        QFilter sfdkdjFilter = new QFilter("withheld", QCP.equals, "0");
        //所属组织
        QFilter orgFilter = new QFilter("org", QCP.in, orgList);

        // The month is turned into a string, e.g. 3 becomes "3", and matched against the sbqx
        // column.
        int month = DateUtils.getMonthOfDate(declareDate);//申报月份
        // 申报期限为申报日期所在月
        QFilter sbqxQfilter = new QFilter("sbqx", QCP.equals, String.valueOf(month));

        //车辆归此上YYYY年12月31日以前的所有信息
        Date lastDateOfYear = DateUtils.getLastDateOfYear(declareDate);
        QFilter zcrqFilter = new QFilter("vehicleregdate", QCP.less_equals, lastDateOfYear);

        //注销日期大于或等于YYYY年1月1日
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(declareDate);
        // The is_null branch keeps records that have never been closed, and the or joins them with
        // records closed on or after the year's first date.
        QFilter zzrqFilter = new QFilter("closedate", QCP.is_null, null)
                .or(new QFilter("closedate", QCP.large_equals, firstDateOfYear));

        //机动车
        DataSet dataSet1 = QueryServiceHelper.queryDataSet(QsDeclareItemListServiceImpl.class.getName(), "tdm_car_tax_fund_info",
                "org,taxauthority",
                new QFilter[]{enableFilter, sfdkdjFilter, orgFilter, sbqxQfilter, zcrqFilter, zzrqFilter}, null);

        //船舶
        QFilter orgfieldFilter = new QFilter("orgfield", QCP.in, orgList);
        QFilter qdsyqFilter = new QFilter("ownershipdate", QCP.less_equals, lastDateOfYear);
        // Vessels keep their month in sbyf and their start date in ownershipdate, but use the same
        // month string and year-end bound as vehicles.
        QFilter sbyfQfilter = new QFilter("sbyf", QCP.equals, String.valueOf(month));
        DataSet dataSet2 = QueryServiceHelper.queryDataSet(QsDeclareItemListServiceImpl.class.getName(), "tdm_ship_tax_fund_info",
                "orgfield as org,taxauthority",
                new QFilter[]{enableFilter, sfdkdjFilter, orgfieldFilter, sbyfQfilter, qdsyqFilter, zzrqFilter}, null);

        // distinct merges a pair found in both sources, e.g. one org with a car and a ship under
        // the same authority yields a single row.
        DataSet dataSet = dataSet1.union(dataSet2).distinct();
        List<Map<String, Object>> result = new ArrayList<>();
        for (Row row : dataSet) {
            TaxableListDto taxableListDto = new TaxableListDto();
            taxableListDto.setTaxcatetory(TaxableListEnum.CCS.getBaseTaxId());
            taxableListDto.setOrg(row.getLong("org"));
            taxableListDto.setTaxauthority(row.getLong("taxauthority"));
            taxableListDto.setSkssqq(firstDateOfYear);
            taxableListDto.setSkssqz(lastDateOfYear);
            taxableListDto.setMonth(declareDate);
            result.add(taxableListDto.transformToMap());
        }
        return result;
    }
}
