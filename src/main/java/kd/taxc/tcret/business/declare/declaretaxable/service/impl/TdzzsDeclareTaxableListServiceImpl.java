/*
 * Builds the land value-added tax declaration list from tcvat_nsrxx records of type latwp that are
 * in bill status C, belong to licensed orgs and have no declaration form yet. A first query takes
 * records whose period starts on the first day of the month before the declaration date. In
 * January, April, July and October a second query adds quarterly records starting on that
 * quarter's first day. For every row the tax authority is read from tdm_tdzzs_clearing_unit by the
 * row's tax source id, one lookup per row.
 */
package kd.taxc.tcret.business.declare.declaretaxable.service.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxableListEnum;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

/**
 * 土地增值税
 */
public class TdzzsDeclareTaxableListServiceImpl implements DeclareTaxableListService {
    /**
     * Declaration months that trigger the quarterly query.
     */
    private static final List<Integer> SEASON_MONTH = Lists.newArrayList(1, 4, 7, 10);

    @Override
    public List<Map<String, Object>> queryDeclareTaxableList(Map<Long, Boolean> licenseMap, Date declareDate) {
        List<Map<String, Object>> result = new ArrayList<>();
        List<Long> orgList = PbtDeclareUtil.getLicenseCheckSuccessOrgList(licenseMap);
        //所属组织
        QFilter orgFilter = new QFilter("org", QCP.in, orgList);
        QFilter q1 = new QFilter("billstatus", "=", "C");
        //申报期是以申报日期前一个月计算
        Date date = DateUtils.addMonth(declareDate, -1);
        // E.g. a declaration date in April gives a period from the first to the last day of March.
        Date skssqq = DateUtils.getFirstDateOfMonth(date);
        Date skssqz = DateUtils.getLastDateOfMonth(date);
        //未生成申报单
        QFilter sbbStatusFilter = new QFilter("sbbid", QCP.equals, 0L);
        QFilter typeFilter = new QFilter("type", QCP.equals, "latwp");
        //获取申报期间内的土地增值税税源信息
        QFilter q3 = new QFilter("skssqq", QCP.equals, skssqq).and("skssqz", QCP.less_equals, skssqz);
        // Matches records starting exactly on skssqq and ending no later than skssqz.
        DataSet dataSet = QueryServiceHelper.queryDataSet(TdzzsDeclareTaxableListServiceImpl.class.getName(),
                "tcvat_nsrxx", "org,taxsourceid.id as tdzzsxmid",
                new QFilter[]{orgFilter, q1, q3, sbbStatusFilter, typeFilter}, null).distinct();
        for (Row row : dataSet) {
            TaxableListDto taxableListDto = new TaxableListDto();
            taxableListDto.setTaxcatetory(TaxableListEnum.TDZZS.getBaseTaxId());
            taxableListDto.setOrg(row.getLong("org"));
            //税务机关需要从清算单位中获取
            DynamicObject tdzzsXm = QueryServiceHelper.queryOne("tdm_tdzzs_clearing_unit", "taxauthority", new QFilter[]{new QFilter("id", QCP.equals, row.get("tdzzsxmid"))});
            // Issues a separate queryOne for each row, keyed by the clearing unit id carried as
            // tdzzsxmid.
            taxableListDto.setTaxauthority(tdzzsXm.getLong("taxauthority"));
            taxableListDto.setSkssqq(skssqq);
            // trunc strips the time part from the period end before it is stored.
            taxableListDto.setSkssqz(DateUtils.trunc(skssqz));
            taxableListDto.setMonth(declareDate);
            result.add(taxableListDto.transformToMap());
        }
        //获取申报月，是否申报季申报
        int month = DateUtils.getMonthOfDate(declareDate);
        if (SEASON_MONTH.contains(month)) {
            //获取季度第一天
            Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(date);
            // q3 is replaced, so quarterly records only need to start on the quarter's first day,
            // e.g. the first day of January's quarter for an April declaration; no end bound
            // applies.
            q3 = new QFilter("skssqq", QCP.equals, firstDateOfSeason);
            QFilter q4 = new QFilter("taxlimit", "=", "season");
            DataSet dataSet2 = QueryServiceHelper.queryDataSet(TdzzsDeclareTaxableListServiceImpl.class.getName(),
                    "tcvat_nsrxx", "org,taxsourceid.id as tdzzsxmid", new QFilter[]{orgFilter, q1, q3, q4, sbbStatusFilter, typeFilter}, null)
                    .distinct();
            for (Row row : dataSet2) {
                TaxableListDto taxableListDto = new TaxableListDto();
                taxableListDto.setTaxcatetory(TaxableListEnum.TDZZS.getBaseTaxId());
                taxableListDto.setOrg(row.getLong("org"));
                //税务机关需要从清算单位中获取
                DynamicObject tdzzsXm = QueryServiceHelper.queryOne("tdm_tdzzs_clearing_unit", "taxauthority", new QFilter[]{new QFilter("id", QCP.equals, row.get("tdzzsxmid"))});
                taxableListDto.setTaxauthority(tdzzsXm.getLong("taxauthority"));
                // Quarterly rows run from the quarter start to the same truncated end as monthly
                // rows, and rows from both queries are added without removing duplicates.
                taxableListDto.setSkssqq(firstDateOfSeason);
                taxableListDto.setSkssqz(DateUtils.trunc(skssqz));
                taxableListDto.setMonth(declareDate);
                result.add(taxableListDto.transformToMap());
            }
        }
        return result;
    }
}
