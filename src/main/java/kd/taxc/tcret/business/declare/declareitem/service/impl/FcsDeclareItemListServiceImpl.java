/*
 * Finds the property tax (price and rental) and land use tax items due in a declare month. For
 * each FcsTypeEnum type it walks the tax time points FcsUtils gives for the month and derives each
 * period through PbtDeclareUtil.getDateMap. For every period it adds an item when the type's
 * source entity has an enabled record for the organisation with that time point and limit, held
 * during the period. It then tries the yearly case separately. addItem is the only place rows are
 * created, and it shares one key set across all types so a repeated type and period is listed
 * once.
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.taxc.tcret.common.enums.FcsTypeEnum;
import kd.taxc.tcret.common.utils.FcsUtils;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

/**
 * 房产税（从价、从租）、城镇土地使用税申报项目：按税源的纳税期限和作用时点，取申报月份应申报的属期
 */
public class FcsDeclareItemListServiceImpl implements DeclareItemListService {

    /**
     * 从租计征不含此房产子目
     */
    private static final String SZSSWJ = "SZSSWJ";

    @Override
    public DynamicObjectCollection queryList(Map<String, Object> customParams) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");
        Date declaremonth = DateUtils.stringToDate((String) customParams.get("declaremonth"));
        int month = DateUtils.getMonthOfDate(declaremonth);
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) customParams.get("orgid")));
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        String taxoffice = (String) customParams.get("taxoffice");
        // A blank taxoffice leaves a null filter, which addItem still appends to every filter
        // list.
        QFilter taxofficeFilter = StringUtils.isNotEmpty(taxoffice) ? new QFilter("taxauthority", QCP.equals, Long.valueOf(taxoffice)) : null;
        // 同一税种、属期只列一次
        Set<String> added = new HashSet<>();
        // added lives across all types and time points; a key enters it only when an item is
        // actually created.
        for (FcsTypeEnum type : FcsTypeEnum.values()) {
            for (String taxtimepoint : FcsUtils.getTaxTimePoints(month)) {
                // Stripping the before and after markers leaves the limit code stored on the
                // source, so a point named Xbefore matches sources whose limit is X.
                String taxlimit = taxtimepoint.replace("before", "").replace("after", "");
                Map<String, Date> dateMap = PbtDeclareUtil.getDateMap(declaremonth, taxlimit, taxtimepoint, 0);
                Date skssqq = dateMap.get("skssqq");
                Date skssqz = dateMap.get("skssqz");
                List<QFilter> filters = new ArrayList<>(8);
                filters.add(new QFilter("taxtimepoint", QCP.equals, taxtimepoint));
                filters.add(new QFilter(type.getTaxtimelimitKey(), QCP.equals, taxlimit));
                filters.add(heldFilter(type, skssqq, skssqz));
                // Half-year and quarter points also require the declare month to be one of the
                // source's configured half-year or quarter months; other time points add no month
                // filter.
                if (PbtDeclareUtil.HALFYEARBEFORE.equals(taxtimepoint)) {
                    filters.add(new QFilter("firsthalfmonth", QCP.equals, String.valueOf(month))
                            .or("secondhalfmonth", QCP.equals, String.valueOf(month)));
                } else if (PbtDeclareUtil.SEASONBEFORE.equals(taxtimepoint)) {
                    filters.add(new QFilter("firstquartermonth", QCP.equals, String.valueOf(month))
                            .or("secondquartermonth", QCP.equals, String.valueOf(month))
                            .or("thirdquartermonth", QCP.equals, String.valueOf(month))
                            .or("fourthquartermonth", QCP.equals, String.valueOf(month)));
                }
                addItem(collection, dataEntityType, added, type, taxlimit, skssqq, skssqz,
                        filters, orgFilter, enableFilter, taxofficeFilter);
            }
            // 按年申报：申报截止月份不小于 13 减申报月份（与 PbtDeclareUtil.getDateMap 的 yearbefore 一致）
            List<String> endMonths = new ArrayList<>(month);
            // The loop adds exactly month values, matching the list's initial capacity. Month 3
            // gives "10", "11" and "12", and month 12 gives "1" through "12", so later declare
            // months accept more end months.
            for (int i = 13 - month; i <= 12; i++) {
                endMonths.add(String.valueOf(i));
            }
            // The yearly period is the whole year of the declare month, taken from DateUtils
            // rather than getDateMap, and its filters carry no taxtimepoint condition.
            Date skssqq = DateUtils.getFirstDateOfYear(declaremonth);
            Date skssqz = DateUtils.getDayFirst(DateUtils.getLastDateOfYear(declaremonth));
            List<QFilter> filters = new ArrayList<>(4);
            filters.add(new QFilter(type.getTaxtimelimitKey(), QCP.equals, PbtDeclareUtil.YEAR));
            filters.add(new QFilter("endmonth", QCP.in, endMonths));
            filters.add(heldFilter(type, skssqq, skssqz));
            // This runs after the time-point loop, so if a time point already produced the same
            // type and period, the key check drops this yearly entry.
            addItem(collection, dataEntityType, added, type, PbtDeclareUtil.YEAR, skssqq, skssqz,
                    filters, orgFilter, enableFilter, taxofficeFilter);
        }
        return collection;
    }

    /**
     * 属期内持有：取得日期早于属期止所在月的月初（出租为不晚于属期止），变更日期为空或不早于属期起
     */
    private QFilter heldFilter(FcsTypeEnum type, Date skssqq, Date skssqz) {
        // Acquisition must fall strictly before the first day of skssqz's month. For a period
        // ending on a month's last day, a record acquired during that final month is left out.
        QFilter acquireFilter = new QFilter(type.getAcquiredateKey(), QCP.less_than, DateUtils.getFirstDateOfMonth(skssqz));
        // Rental records replace, rather than extend, the filter: contract start on or before
        // skssqz, excluding the SZSSWJ subitem.
        if (type == FcsTypeEnum.FCS_BY_HIRE) {
            acquireFilter = new QFilter(type.getAcquiredateKey(), QCP.less_equals, skssqz)
                    .and("fcsapanage.number", "!=", SZSSWJ);
        }
        // The or of the two change-date conditions is built before and joins it, giving acquire
        // AND (change >= skssqq OR change null).
        return acquireFilter.and(new QFilter(type.getChangedateKey(), QCP.large_equals, skssqq)
                .or(new QFilter(type.getChangedateKey(), QCP.is_null, null)));
    }

    private void addItem(DynamicObjectCollection collection, MainEntityType dataEntityType, Set<String> added,
                         FcsTypeEnum type, String taxlimit, Date skssqq, Date skssqz, List<QFilter> filters,
                         QFilter orgFilter, QFilter enableFilter, QFilter taxofficeFilter) {
        // Null period dates from getDateMap make the candidate skip silently, without any query.
        if (skssqq == null || skssqz == null) {
            return;
        }
        // The key is checked before querying to avoid repeat exists calls. It is stored only on a
        // hit, so a period with no records can be queried again by a later time point.
        String key = type.getType() + DateUtils.format(skssqq) + DateUtils.format(skssqz);
        if (added.contains(key)) {
            return;
        }
        // These appends change the caller's list, so each call needs a freshly built list, as
        // queryList provides.
        filters.add(orgFilter);
        filters.add(enableFilter);
        filters.add(taxofficeFilter);
        if (QueryServiceHelper.exists(type.getSourceEntity(), filters.toArray(new QFilter[0]))) {
            DynamicObject item = new DynamicObject(dataEntityType);
            item.set("taxtype", type.getType());
            item.set("skssqq", skssqq);
            item.set("skssqz", skssqz);
            item.set("taxlimit", taxlimit);
            collection.add(item);
            added.add(key);
        }
    }
}
