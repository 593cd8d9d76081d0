/*
 * Builds the engine input for one organisation from a declaration request, storing every value as
 * a string custom parameter. These are the zero-declare flag, the license flag, org id, tax office
 * and formatted execution date.
 */
package kd.taxc.tcret.business.declare.engine;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;

/**
 *@description 构建引擎模型
 */
public class EngineModelBuilder {

    public static EngineModel buildEngineModel(DeclareRequest requestVo){
        EngineModel engineModel = new EngineModel(requestVo.getOrgId(), null, null);
        boolean hasLicense = LicenseCheckServiceHelper.check(requestVo.getOrgId(), null, "tcret");
        // Long.parseLong throws if the request's org id is not numeric.
        boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", Long.parseLong(requestVo.getOrgId()));
        engineModel.addCustom("zerodeclare", zeroDeclare ? "true" : "false");
        engineModel.addCustom("haslicense", hasLicense ? "false" : "true");
        engineModel.addCustom("orgid", requestVo.getOrgId());
        Long taxauthority = requestVo.getTaxauthority();
        // A null tax authority becomes the string "null".
        engineModel.addCustom("taxoffice", String.valueOf(taxauthority));
        String declareDate = DateUtils.format(requestVo.getExecuteTime());
        engineModel.addCustom("declaremonth", declareDate);
        return engineModel;
    }
}
