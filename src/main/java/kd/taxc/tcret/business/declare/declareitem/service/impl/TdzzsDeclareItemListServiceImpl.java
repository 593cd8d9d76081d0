/*
 * Builds "tcret_pbt_items" entries for one declare month from completed "tcvat_nsrxx" records of
 * type "latwp". It first checks the previous month and, when the declare month is listed in
 * SEASON_MONTH, also checks the season containing the previous month. Each check that finds a
 * record adds one "tdzzs" item. The org, optional tax office, status "C" and sbbid filters are
 * built once and reused by both existence checks.
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;

public class TdzzsDeclareItemListServiceImpl implements DeclareItemListService {
    /**
     * A declare month in this list triggers the extra season check in queryList, on top of the
     * monthly check that always runs.
     */
    private static final List<Integer> SEASON_MONTH = Lists.newArrayList(1,4,7,10);

    @Override
    public DynamicObjectCollection queryList(Map<String, Object> customParams) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");
        //申报日期
        Date declaremonth = DateUtils.stringToDate((String) customParams.get("declaremonth"));
        //组织
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
        //税务机关
        String taxoffice = (String) customParams.get("taxoffice");
        // Stays null when taxoffice is empty, so no tax-office condition is built; the null entry
        // is still placed in both filter arrays below.
        QFilter swjgFilter = null;
        if(StringUtils.isNotEmpty(taxoffice)){
            swjgFilter = new QFilter("taxsourceid.taxauthority", QCP.equals, Long.valueOf(taxoffice));
        }
        QFilter statusFilter = new QFilter("billstatus", QCP.equals, "C");
        // Matches records with sbbid 0 and, when a sbbid is passed, also records with that id.
        QFilter sbbIdFilter = new QFilter("sbbid", QCP.equals, 0L);
        if(customParams.get("sbbid") != null){
            // String.valueOf accepts either a number or a string parameter; a non-numeric value
            // makes parseLong throw NumberFormatException.
            long sbbid = Long.parseLong(String.valueOf(customParams.get("sbbid")));
            sbbIdFilter = sbbIdFilter.or(new QFilter("sbbid", QCP.equals, sbbid));
        }
        //类型
        QFilter typeFilter = new QFilter("type", QCP.equals, "latwp");
        int month = DateUtils.getMonthOfDate(declaremonth);
        // For declare month 4, date falls in month 3, so both checks look at month 3.
        Date date = DateUtils.addMonth(declaremonth, -1);
        //上个月的月初
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(date);
        //上个月的月末
        Date lastDateOfMonth = DateUtils.getLastDateOfMonth(date);
        // The start must equal the first day of the previous month, while the end only has to fall
        // on or before its last day.
        QFilter monthDateFilter = new QFilter("skssqq", QCP.equals, firstDateOfMonth).and("skssqz", QCP.less_equals, lastDateOfMonth);
        //上个月是否存在有效的申报数据
        boolean monthExists = QueryServiceHelper.exists("tcvat_nsrxx", new QFilter[]{orgFilter, swjgFilter, statusFilter, monthDateFilter, sbbIdFilter, typeFilter});
        if (monthExists) {
            DynamicObject aqobject = new DynamicObject(dataEntityType);
            aqobject.set("taxtype", "tdzzs");
            aqobject.set("skssqq", firstDateOfMonth);
            aqobject.set("skssqz", lastDateOfMonth);
            aqobject.set("taxlimit", "month");
            collection.add(aqobject);
        }

        // The month number comes from declaremonth, but the season dates come from date, which is
        // one month earlier.
        if(SEASON_MONTH.contains(month)) {
            //上季季初
            Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(date);
            QFilter taxlimitFilter = new QFilter("taxlimit", QCP.equals, "season");
            // Reassigns the filter so that only the season start is compared, with the taxlimit
            // filter beside the type filter.
            monthDateFilter = new QFilter("skssqq", QCP.equals, firstDateOfSeason);
            //校验这个季度是否存在有效的申报数据
            boolean seasonExists = QueryServiceHelper.exists("tcvat_nsrxx", new QFilter[]{orgFilter, swjgFilter, statusFilter, monthDateFilter, sbbIdFilter, taxlimitFilter, typeFilter});
            // This check does not constrain skssqz and requires taxlimit "season" instead.
            if (seasonExists) {
                DynamicObject aqobject = new DynamicObject(dataEntityType);
                aqobject.set("taxtype", "tdzzs");
                aqobject.set("skssqq", firstDateOfSeason);
                // The item ends on the previous month's last day rather than a queried end date.
                // For declare month 4 it runs from the start of the season containing month 3 to
                // the end of month 3.
                aqobject.set("skssqz", lastDateOfMonth);
                aqobject.set("taxlimit", "season");
                collection.add(aqobject);
            }
        }

        return collection;
    }
}
