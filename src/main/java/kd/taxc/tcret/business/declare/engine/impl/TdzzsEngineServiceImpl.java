/*
 * Links submitted value-added tax main records of type "latwp" to a land value-added tax
 * declaration. The filters cover the organization, an optional tax authority, submitted status,
 * records that are unlinked or already linked to this declaration, the period start and the tax
 * limit. The matching ids are saved as a mapping under "tdzzs" for the declaration id. The result
 * returned is an empty list.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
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
 * @Description 获取土地增值税申报的增值税主单数据
 */
public class TdzzsEngineServiceImpl implements EngineService {

    @Override
    public ApiResult runEngine(EngineModel model) {
        // 纳税主体
        String orgId = model.getOrgId();
        // 所属期起
        String startDate = model.getStartDate();
        // 主管税务机关
        String taxoffice = (String) model.getCustom().get("taxoffice");
        // The tax limit is compared as a plain string equality, so it must match the stored value
        // exactly.
        String taxlimit = (String) model.getCustom().get("taxlimit");
        // 申报表id
        Long sbbId = Long.valueOf(String.valueOf(model.getCustom().get("sbbid")));

        // 纳税主体
        QFilter orgfilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
        // 主管税务机关
        QFilter swjgFilter = null;
        // The tax-authority filter is built only when a tax office is supplied.
        if (StringUtils.isNotEmpty(taxoffice)) {
            swjgFilter = new QFilter("taxsourceid.taxauthority", QCP.equals, Long.valueOf(taxoffice));
        }

        // 已提交
        QFilter filBillStatus = new QFilter("billstatus", QCP.equals, "C");
        // 未关联申报表或已关联本申报表
        QFilter filtaxpayment =  new QFilter("sbbid", QCP.equals, 0L)
                .or("sbbid", QCP.equals, sbbId);
        // 本次申报所属期
        Date firstDateOfMonth = DateUtils.stringToDate(startDate);
        // Only the period start and the tax limit identify the period here; the period end is not
        // filtered.
        QFilter filterTime = new QFilter("skssqq", QCP.equals, firstDateOfMonth).and("taxlimit", QCP.equals, taxlimit);
        QFilter type = new QFilter("type", "=", "latwp");

        // 最终结果集合
        List<DynamicObject> objectList = new ArrayList<>();

        // The status and link conditions are joined, so a record must be submitted and have sbbid
        // 0 or equal to this declaration's id.
        DynamicObjectCollection query = QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[]{orgfilter, swjgFilter, filBillStatus.and(filtaxpayment), filterTime,type});
        // The ids found are saved as the mapping under the "tdzzs" key, even when the query
        // returns none.
        SourceOperateHelper.saveMappingData("tcvat_nsrxx", "tdzzs", sbbId, query);
        return ApiResult.success(objectList);
    }
}
