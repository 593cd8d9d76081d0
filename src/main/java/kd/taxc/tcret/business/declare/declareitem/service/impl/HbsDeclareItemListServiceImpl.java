/*
 * Lists the environmental protection tax items for a declare month. It works out the previous
 * quarter's first and last dates and hands them, with the organisation, optional tax office and
 * sbbid, to HbsSourceProvider.buildDeclareItem, which builds the rows.
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.hbs.HbsSourceProvider;

/**
 * 环境保护税申报项目：按季申报，在季初月（1、4、7、10 月）申报上一季度
 */
public class HbsDeclareItemListServiceImpl implements DeclareItemListService {

    @Override
    public DynamicObjectCollection queryList(Map<String, Object> customParams) {
        Date declaremonth = DateUtils.stringToDate((String) customParams.get("declaremonth"));
        int month = DateUtils.getMonthOfDate(declaremonth);
        // Only months 1, 4, 7 and 10 leave remainder 1; any other month returns an empty
        // collection without querying.
        if (month % 3 != 1) {
            return new DynamicObjectCollection();
        }
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        String taxoffice = (String) customParams.get("taxoffice");
        Long taxofficeId = StringUtils.isNotEmpty(taxoffice) ? Long.valueOf(taxoffice) : null;
        // An absent sbbid is passed on as 0L.
        Long sbbid = customParams.get("sbbid") != null ? Long.valueOf(String.valueOf(customParams.get("sbbid"))) : 0L;
        // Three months back lands in the previous quarter; a declare month of 1 gives October of
        // the prior year, so the period is that year's fourth quarter.
        Date lastSeasonDate = DateUtils.addMonth(declaremonth, -3);
        Date skssqq = DateUtils.getFirstDateOfSeason(lastSeasonDate);
        Date skssqz = DateUtils.trunc(DateUtils.getLastDateOfSeason(lastSeasonDate));
        return HbsSourceProvider.buildDeclareItem(orgid, skssqq, skssqz, taxofficeId, sbbid);
    }
}
