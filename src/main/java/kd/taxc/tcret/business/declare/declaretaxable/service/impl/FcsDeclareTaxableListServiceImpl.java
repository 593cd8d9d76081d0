/*
 * Builds the property tax and urban land use tax declaration list for a declaration date. For each
 * FcsTypeEnum constant it queries that type's source entity once per time point that
 * FcsUtils.getTaxTimePoints returns for the month, taking the tax period from
 * PbtDeclareUtil.getDateMap. It then adds annual-limit records through addEntityByYear. Every row
 * found becomes a map appended to one shared result list. That list is finally passed through
 * removeRepeatedResult, because the same org, authority, category and period can come from several
 * queries.
 */
package kd.taxc.tcret.business.declare.declaretaxable.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxableListEnum;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.common.enums.FcsTypeEnum;
import kd.taxc.tcret.common.utils.FcsUtils;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

/**
 * 房产税、城镇土地使用税
 */
public class FcsDeclareTaxableListServiceImpl implements DeclareTaxableListService {
    /**
     * Number of the fcsapanage entry that is left out of rental queries.
     */
    private static final String SZSSWJ = "SZSSWJ";

    @Override
    public List<Map<String, Object>> queryDeclareTaxableList(Map<Long, Boolean> licenseMap, Date declareDate) {
        List<Long> orgList = PbtDeclareUtil.getLicenseCheckSuccessOrgList(licenseMap);
        //所属组织
        QFilter orgQFilter = new QFilter("org", QCP.in, orgList);
        // 未删除的
        QFilter q1 = new QFilter("enable", "=", "1");
        int month = DateUtils.getMonthOfDate(declareDate);//申报月份
        List<Map<String, Object>> result = new ArrayList<>();
        //获取作用时段数组
        List<String> taxTimePoints = FcsUtils.getTaxTimePoints(month);
        //类型循环
        for (FcsTypeEnum fcsTypeEnum : FcsTypeEnum.values()) {
            //作用时段循环
            for (String taxtimepoint : taxTimePoints) {
                // Strips the before/after suffix to get the tax limit passed to getDateMap, e.g.
                // "halfyearbefore" gives "halfyear" and "seasonbefore" gives "season".
                String taxlimit = taxtimepoint.replace("before", "").replace("after", "");
                Map<String, Date> dateMap = PbtDeclareUtil.getDateMap(declareDate, taxlimit, taxtimepoint, 0);
                Date skssqq = dateMap.get("skssqq");
                Date skssqz = dateMap.get("skssqz");

                QFilter q2 = new QFilter("taxtimepoint", "=", taxtimepoint);//作用时点
                // Acquisition must fall before the first day of the period end's month, so
                // property acquired in the last month of the period is left out of this period.
                Date compareenddate = DateUtils.getFirstDateOfMonth(skssqz);
                QFilter q3 = new QFilter(fcsTypeEnum.getAcquiredateKey(), "<", compareenddate);
                if (fcsTypeEnum == FcsTypeEnum.FCS_BY_HIRE) {
                    //出租项：取得日期不晚于所属期止
                    q3 = new QFilter(fcsTypeEnum.getAcquiredateKey(), "<=", skssqz)
                            .and("fcsapanage.number", "!=", SZSSWJ);
                }
                // Records that have no change date, or one on or after the period start, are still
                // counted.
                QFilter q4 = new QFilter(fcsTypeEnum.getChangedateKey(), ">=", skssqq)
                        .or(new QFilter(fcsTypeEnum.getChangedateKey(), QCP.is_null, null));
                // q5 adds a month match only for halfyearbefore and seasonbefore; for other time
                // points it stays null in the filter array.
                QFilter q5 = null;
                if ("halfyearbefore".equals(taxtimepoint)) {//半年
                    // The declaration month, e.g. 7 as "7", must equal one of the record's two
                    // half-year months.
                    q5 = new QFilter("firsthalfmonth", "=", String.valueOf(month))
                            .or("secondhalfmonth", "=", String.valueOf(month));
                } else if ("seasonbefore".equals(taxtimepoint)) {//季
                    q5 = new QFilter("firstquartermonth", "=", String.valueOf(month))
                            .or("secondquartermonth", "=", String.valueOf(month))
                            .or("thirdquartermonth", "=", String.valueOf(month))
                            .or("fourthquartermonth", "=", String.valueOf(month));
                }
                // distinct removes duplicates within one type and time point only; duplicates
                // across loops are left to removeRepeatedResult.
                DataSet dataSet = QueryServiceHelper.queryDataSet(FcsDeclareTaxableListServiceImpl.class.getName(), fcsTypeEnum.getSourceEntity(),
                        "org,taxauthority", new QFilter[]{orgQFilter, q1, q2, q3, q4, q5}, null)
                        .distinct();
                for (Row row : dataSet) {
                    TaxableListDto taxableListDto = new TaxableListDto();
                    // TDS rows carry the urban land use tax category, and every other type carries
                    // the property tax category.
                    if (fcsTypeEnum == FcsTypeEnum.TDS) {
                        taxableListDto.setTaxcatetory(TaxableListEnum.CZTDSYS.getBaseTaxId());
                    } else {
                        taxableListDto.setTaxcatetory(TaxableListEnum.FCS.getBaseTaxId());
                    }
                    taxableListDto.setOrg(row.getLong("org"));
                    taxableListDto.setTaxauthority(row.getLong("taxauthority"));
                    taxableListDto.setSkssqq(skssqq);
                    taxableListDto.setSkssqz(skssqz);
                    taxableListDto.setMonth(declareDate);
                    result.add(taxableListDto.transformToMap());
                }
            }
            // Runs once per type, after all of that type's time points, and appends to the same
            // result list.
            addEntityByYear(result, declareDate, month, fcsTypeEnum, orgQFilter);
        }
        //同一清单可能由不同情况重复生成，需保证申报清单不重复
        return removeRepeatedResult(result);
    }

    //结果去重，保证不重复
    private List<Map<String, Object>> removeRepeatedResult(List<Map<String, Object>> result) {
        // Keeps the first map for each key and drops later ones, preserving input order; the key
        // joins org, taxauthority, taxcatetory and the formatted period start and end, but not the
        // month.
        List<Map<String, Object>> list = new ArrayList<>(result.size());
        Set<String> set = new HashSet<>(result.size());
        for (Map<String, Object> map : result) {
            String key = String.format("%d_%d_%d_%s_%s", map.get("org"), map.get("taxauthority"),
                    map.get("taxcatetory"), DateUtils.format((Date) map.get("skssqq")), DateUtils.format((Date) map.get("skssqz")));
            if (set.contains(key)) {
                continue;
            }
            list.add(map);
            set.add(key);
        }
        return list;
    }

    //年报数据处理
    private void addEntityByYear(List<Map<String, Object>> result, Date declareDate, int month, FcsTypeEnum fcsTypeEnum, QFilter orgQFilter) {
        // Adds rows for records whose tax time limit is "year", with the whole year of the
        // declaration date as their period.
        QFilter q1 = new QFilter("enable", "=", "1");
        QFilter q2 = new QFilter(fcsTypeEnum.getTaxtimelimitKey(), QCP.equals, "year");
        List<String> months = new ArrayList<>(month);
        //申报期限月份，即从哪个月到年底
        for (int i = 13 - month; i <= 12; i++) {
            months.add(String.valueOf(i));
        }
        QFilter q3 = new QFilter("endmonth", QCP.in, months);
        Date skssqq = DateUtils.getFirstDateOfYear(declareDate);
        Date skssqz = DateUtils.getLastDateOfYear(declareDate);

        //取得日期小于所属期止所在月的月初，否则无需申报
        Date compareenddate = DateUtils.getFirstDateOfMonth(skssqz);
        QFilter q4 = new QFilter(fcsTypeEnum.getAcquiredateKey(), "<", compareenddate);

        // Same change-date rule as the time-point loop, measured from the start of the year.
        QFilter q5 = new QFilter(fcsTypeEnum.getChangedateKey(), ">=", skssqq)
                .or(new QFilter(fcsTypeEnum.getChangedateKey(), QCP.is_null, null));

        // This query has no time-point filter, so its rows may repeat ones the time-point loop
        // already added.
        DataSet dataSet = QueryServiceHelper.queryDataSet(FcsDeclareTaxableListServiceImpl.class.getName(), fcsTypeEnum.getSourceEntity(),
                "org,taxauthority", new QFilter[]{q1, q2, q3, q4, q5, orgQFilter}, null)
                .distinct();

        for (Row row : dataSet) {
            TaxableListDto taxableListDto = new TaxableListDto();
            if (fcsTypeEnum == FcsTypeEnum.TDS) {
                taxableListDto.setTaxcatetory(TaxableListEnum.CZTDSYS.getBaseTaxId());
            } else {
                taxableListDto.setTaxcatetory(TaxableListEnum.FCS.getBaseTaxId());
            }
            taxableListDto.setOrg(row.getLong("org"));
            taxableListDto.setTaxauthority(row.getLong("taxauthority"));
            taxableListDto.setSkssqq(skssqq);
            taxableListDto.setSkssqz(skssqz);
            taxableListDto.setMonth(declareDate);
            result.add(taxableListDto.transformToMap());
        }
    }
}
