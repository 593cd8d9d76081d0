/*
 * Lists deed tax items, one per distinct end date of matching registration records in
 * tdm_qishui_dj. A record qualifies when it is enabled, in status C, not withheld, belongs to the
 * organisation (and tax office when given), and ends no later than the declare month's last day.
 * It must also be unbound or bound to the given sbbid. Each date becomes an item whose period
 * start and end are both that date.
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

import java.util.Date;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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

/**
 * 契税申报项目：已审核、非代征、未申报（或属于本申报表）的契税登记，按结束日期每个日期一项（按次申报）
 */
public class QsDeclareItemListServiceImpl implements DeclareItemListService {

    @Override
    public DynamicObjectCollection queryList(Map<String, Object> customParams) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");
        Date declaremonth = DateUtils.stringToDate((String) customParams.get("declaremonth"));
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        // Only records whose billstatus is exactly "C" are listed.
        QFilter billstatusFilter = new QFilter("billstatus", QCP.equals, "C");
        QFilter withheldFilter = new QFilter("withheld", QCP.equals, "0");
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) customParams.get("orgid")));
        String taxoffice = (String) customParams.get("taxoffice");
        // Here the tax office field is taxoffice, not taxauthority as in the other item services;
        // a blank value leaves a null filter.
        QFilter taxofficeFilter = StringUtils.isNotEmpty(taxoffice) ? new QFilter("taxoffice", QCP.equals, Long.valueOf(taxoffice)) : null;
        // 结束日期不晚于申报月份月末
        QFilter dateFilter = new QFilter("enddate", QCP.less_equals, DateUtils.getDayLast(DateUtils.getLastDateOfMonth(declaremonth)));
        // There is no lower date bound, so unbound records ending in earlier months keep appearing
        // until they get an sbbid.
        QFilter sbbIdFilter = new QFilter("sbbid", QCP.equals, 0L);
        // When an sbbid is passed, records already linked to that form stay listed alongside the
        // unlinked ones.
        if (customParams.get("sbbid") != null) {
            sbbIdFilter = sbbIdFilter.or(new QFilter("sbbid", QCP.equals, Long.parseLong(String.valueOf(customParams.get("sbbid")))));
        }
        // Only enddate is selected, sorted ascending, and distinct collapses records sharing an
        // end date into one row, so two registrations ending the same day give one item.
        DataSet dataSet = QueryServiceHelper.queryDataSet(QsDeclareItemListServiceImpl.class.getName(), "tdm_qishui_dj", "enddate",
                new QFilter[]{enableFilter, billstatusFilter, withheldFilter, orgFilter, taxofficeFilter, dateFilter, sbbIdFilter},
                "enddate asc").distinct();
        // Each row yields one item with taxlimit "times"; an empty data set returns an empty
        // collection.
        for (Row row : dataSet) {
            Date enddate = row.getDate("enddate");
            DynamicObject item = new DynamicObject(dataEntityType);
            item.set("taxtype", "qs");
            item.set("skssqq", enddate);
            item.set("skssqz", enddate);
            item.set("taxlimit", "times");
            collection.add(item);
        }
        return collection;
    }
}
