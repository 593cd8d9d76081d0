/*
 * Finds submitted value-added tax main records of the settlement type "latqs" for one organization
 * and period, and optionally one tax authority, that are not yet linked to any declaration or are
 * linked to this one. It saves their ids as a mapping under "tdzzsqs" for the declaration id and
 * returns the same id rows.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.engine.EngineService;

/**
 *
 * @Description 获取土地增值税清算增值税主单数据
 */
public class TdzzsQsEngineServiceImpl implements EngineService {

    @Override
    public ApiResult runEngine(EngineModel model) {
        // 纳税主体
        String orgId = model.getOrgId();
        // 所属期起
        String startDate = model.getStartDate();
        // 所属期止
        String endDate = model.getEndDate();
        // 主管税务机关
        String taxoffice = ((String) model.getCustom().get("taxoffice"));
        // 申报表id
        Long sbbid = Long.valueOf(String.valueOf(model.getCustom().get("sbbid")));
        // 纳税主体
        QFilter orgfilter = new QFilter("org", "=", Long.parseLong(orgId));
        // 主管税务机关
        QFilter swjgFilter = null;
        // The tax-authority condition is added only when a tax office string is given, and it
        // matches through the record's tax source.
        if (StringUtils.isNotEmpty(taxoffice)) {
            swjgFilter = new QFilter("taxsourceid.taxauthority", QCP.equals, Long.valueOf(taxoffice));
        }
        // 已提交
        QFilter filBillStatus = new QFilter("billstatus", QCP.equals, "C");
        // 未关联申报表或已关联本申报表
        QFilter filtaxpayment =  new QFilter("sbbid", QCP.equals, 0L)
                .or("sbbid", QCP.equals, sbbid);
        // 本次申报所属期
        QFilter date = new QFilter("skssqq", QCP.equals, DateUtils.stringToDate(startDate))
                .and("skssqz", QCP.equals, DateUtils.stringToDate(endDate));
        // 清算主单
        QFilter type = new QFilter("type", "=", "latqs");
        // 历史增值税主单
        DynamicObjectCollection query = QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[]{orgfilter, swjgFilter, filBillStatus.and(filtaxpayment), date,type});
        // Both the start and the end must equal the declared period exactly, and the mapping is
        // saved even when no record matches.
        SourceOperateHelper.saveMappingData("tcvat_nsrxx", "tdzzsqs", sbbid, query);
        // The result holds the queried id rows themselves, not fully loaded records.
        return ApiResult.success(query);
    }
}
