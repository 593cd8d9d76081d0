/*
 * Builds the deed tax declaration list from tdm_qishui_dj records of licensed orgs. Records must
 * be enabled, in bill status C, not withheld, end on or before the declaration date and have no
 * declaration form yet (sbbid 0).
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
import kd.taxc.tcret.business.declare.declareitem.service.impl.QsDeclareItemListServiceImpl;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

public class QsDeclareTaxableListServiceImpl implements DeclareTaxableListService {
    @Override
    public List<Map<String, Object>> queryDeclareTaxableList(Map<Long, Boolean> licenseMap, Date declareDate) {
        //未删除的
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        //单据状态为C
        QFilter billstatusFilter = new QFilter("billstatus", QCP.equals, "C");
        //不是代扣代缴
        QFilter sfdkdjFilter = new QFilter("withheld", QCP.equals, "0");
        //所属组织
        List<Long> orgList = PbtDeclareUtil.getLicenseCheckSuccessOrgList(licenseMap);
        QFilter orgFilter = new QFilter("org", QCP.in, orgList);
        //失效日期不大于申报日期
        QFilter dateFilter = new QFilter("enddate", QCP.less_equals, declareDate);
        //未生成申报单
        QFilter sbbStatusFilter = new QFilter("sbbid", QCP.equals, 0L);

        // enddate is projected along with org and authority, so distinct keeps one row per org,
        // authority and end date, and one org can appear once for each end date.
        DataSet dataSet = QueryServiceHelper.queryDataSet(QsDeclareItemListServiceImpl.class.getName(), "tdm_qishui_dj",
                "org,taxoffice as taxauthority,enddate", new QFilter[]{enableFilter, billstatusFilter,
                        sfdkdjFilter, orgFilter, dateFilter,sbbStatusFilter}, null).distinct();
        List<Map<String, Object>> result = new ArrayList<>();
        for (Row row : dataSet) {
            TaxableListDto taxableListDto = new TaxableListDto();
            taxableListDto.setTaxcatetory(TaxableListEnum.QS.getBaseTaxId());
            taxableListDto.setOrg(row.getLong("org"));
            taxableListDto.setTaxauthority(row.getLong("taxauthority"));
            // Each row's period starts and ends on its own enddate rather than on a range derived
            // from the declaration date.
            taxableListDto.setSkssqq(row.getDate("enddate"));
            taxableListDto.setSkssqz(row.getDate("enddate"));
            // Month is the declaration date, shared by every row.
            taxableListDto.setMonth(declareDate);
            result.add(taxableListDto.transformToMap());
        }
        return result;
    }
}
