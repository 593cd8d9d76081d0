/*
 * Gathers declaration source data for one tax organization, period and tax office. The model's org
 * id, period dates, tax office and declaration id are parsed and passed to HbsSourceProvider, and
 * its list is returned as the result.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.engine.EngineService;
import kd.taxc.tcret.business.hbs.HbsSourceProvider;

/**
 * 按纳税主体、所属期和主管税务机关获取申报源数据
 */
public class HbsAqEngineServiceImpl implements EngineService {

    @Override
    public ApiResult runEngine(EngineModel model) {
        Long orgId = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        // taxoffice must be stored as a numeric String for the cast and parse to work, while sbbid
        // may be any object whose text form is a number.
        Long taxoffice = Long.parseLong(((String) model.getCustom().get("taxoffice")));
        Long sbbid = Long.valueOf(String.valueOf(model.getCustom().get("sbbid")));
        // 获取申报源数据
        List<DynamicObject> objectList = HbsSourceProvider.execute(orgId, skssqq, skssqz, taxoffice, sbbid);
        return ApiResult.success(objectList);
    }

}
