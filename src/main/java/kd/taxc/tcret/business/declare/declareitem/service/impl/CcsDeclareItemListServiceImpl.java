/*
 * Builds the yearly vehicle and ship tax items for a declare month. For each CcsTypeEnum constant
 * it asks whether that type's ledger holds at least one enabled, non-withheld record for the
 * organisation. The record's declare-month field must equal the month number, and its holding must
 * overlap the calendar year. Each type with a match adds one tcret_pbt_items row spanning that
 * year, so the result has zero, one or two rows in constant order.
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

import java.util.Date;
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
import kd.taxc.tcret.common.enums.CcsTypeEnum;

/**
 * 车船税申报项目：车辆、船舶各一项，按年申报，申报月份为台账上约定的月份
 */
public class CcsDeclareItemListServiceImpl implements DeclareItemListService {

    @Override
    public DynamicObjectCollection queryList(Map<String, Object> customParams) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");
        Date declaremonth = DateUtils.stringToDate((String) customParams.get("declaremonth"));
        // orgid must be a numeric string; Long.parseLong throws NumberFormatException otherwise.
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        String taxoffice = (String) customParams.get("taxoffice");
        // The month number and the year bounds all come from the same declare date, so each item
        // spans the whole calendar year containing it.
        int month = DateUtils.getMonthOfDate(declaremonth);
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(declaremonth);
        Date lastDateOfYear = DateUtils.getLastDateOfYear(declaremonth);
        for (CcsTypeEnum type : CcsTypeEnum.values()) {
            QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
            // 非代扣代缴
            QFilter withheldFilter = new QFilter("withheld", QCP.equals, "0");
            QFilter orgFilter = new QFilter(type.getOrg(), QCP.equals, orgid);
            // A blank taxoffice leaves a null entry in the filter array instead of a tax office
            // filter.
            QFilter taxofficeFilter = StringUtils.isNotEmpty(taxoffice) ? new QFilter("taxauthority", QCP.equals, Long.valueOf(taxoffice)) : null;
            // The ledger month is matched as text built from the int, so month 3 matches "3" and
            // not "03".
            QFilter monthFilter = new QFilter(type.getSbqx(), QCP.equals, String.valueOf(month));
            // 年度内注册（取得），且未在年度前注销
            QFilter startFilter = new QFilter(type.getStart(), QCP.less_equals, lastDateOfYear);
            // Example: a record closed on the last day of the previous year fails both branches
            // and is dropped, while one closed mid-year still counts.
            QFilter closeFilter = new QFilter("closedate", QCP.is_null, null)
                    .or(new QFilter("closedate", QCP.large_equals, firstDateOfYear));
            // Only existence is checked, so one matching record or many yields the same single
            // item per type.
            boolean exists = QueryServiceHelper.exists(type.getSourceEntity(), new QFilter[]{enableFilter, withheldFilter,
                    orgFilter, taxofficeFilter, monthFilter, startFilter, closeFilter});
            if (exists) {
                DynamicObject item = new DynamicObject(dataEntityType);
                item.set("taxtype", type.getType());
                item.set("skssqq", firstDateOfYear);
                // Unlike the start date, the end date is passed through DateUtils.trunc before it
                // is stored.
                item.set("skssqz", DateUtils.trunc(lastDateOfYear));
                item.set("taxlimit", "year");
                collection.add(item);
            }
        }
        return collection;
    }
}
