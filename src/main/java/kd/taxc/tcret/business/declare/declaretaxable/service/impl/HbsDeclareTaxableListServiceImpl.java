/*
 * Builds the environmental protection tax declaration list, but only in January, April, July and
 * October. It takes the quarter containing the date three months before the declaration date as
 * the period. It finds enabled pollution base data of licensed orgs whose start and end dates
 * overlap that quarter, and turns each distinct org and authority pair into a map with the HBS
 * category.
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
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

public class HbsDeclareTaxableListServiceImpl implements DeclareTaxableListService {

    @Override
    public List<Map<String, Object>> queryDeclareTaxableList(Map<Long, Boolean> licenseMap, Date declareDate) {
        List<Map<String, Object>> result = new ArrayList<>();
        int month = DateUtils.getMonthOfDate(declareDate);//申报月份
        if(!(month==1||month==4||month==7||month==10)){
            return result;
        }
        List<Long> orgList = PbtDeclareUtil.getLicenseCheckSuccessOrgList(licenseMap);

        QFilter q1 = new QFilter("org", QCP.in, orgList);
        QFilter q2 = new QFilter("enable","=","1");
        // E.g. a declaration date in April moves back to January, so the period is January's
        // quarter.
        Date lastSeasonDate = DateUtils.addMonth(declareDate,-3);
        Date skssqq = DateUtils.getFirstDateOfSeason(lastSeasonDate);
        Date skssqzWithSecond = DateUtils.getLastDateOfSeason(lastSeasonDate);
        // The overlap test uses the end with its time part, while the stored period end is
        // truncated by DateUtils.trunc.
        Date skssqz = DateUtils.trunc(skssqzWithSecond);
        //查询于申报期重叠的排污基础数据
        QFilter q4=new QFilter("startdate",QCP.less_equals,skssqzWithSecond)
                .and("enddate",QCP.large_equals,skssqq);
        // The authority column pfksszgswjg is renamed taxauthority so the loop reads it under the
        // common name.
        DataSet dataSet = QueryServiceHelper.queryDataSet(HbsDeclareTaxableListServiceImpl.class.getName(), "tcret_pollution_basedata",
                "org,pfksszgswjg as taxauthority", new QFilter[]{q1,q2,q4},null)
                .distinct();
        for (Row row : dataSet) {
            TaxableListDto taxableListDto = new TaxableListDto();
            taxableListDto.setTaxcatetory(TaxableListEnum.HBS.getBaseTaxId());
            taxableListDto.setOrg(row.getLong("org"));
            taxableListDto.setTaxauthority(row.getLong("taxauthority"));
            taxableListDto.setSkssqq(skssqq);
            taxableListDto.setSkssqz(skssqz);
            taxableListDto.setMonth(declareDate);
            result.add(taxableListDto.transformToMap());
        }
        return result;
    }
}
