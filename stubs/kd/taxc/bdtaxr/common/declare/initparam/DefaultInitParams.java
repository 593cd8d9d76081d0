// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.declare.initparam;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * The business parameters of a declaration template: the request's business values, plus orgid,
 * sbbid, billno, templatetype, skssqq, skssqz and taxlimit (the business value when given, else the
 * period kind of skssqq..skssqz).
 */
public class DefaultInitParams {
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> param = new HashMap<>(requestModel.getBusinessValues());
        param.put("orgid", requestModel.getOrgId() == null ? null : String.valueOf(requestModel.getOrgId()));
        param.put("sbbid", requestModel.getId() == null ? null : String.valueOf(requestModel.getId()));
        param.put("billno", requestModel.getBillNo());
        param.put("templatetype", requestModel.getTemplateType());
        param.put("skssqq", requestModel.getSkssqq());
        param.put("skssqz", requestModel.getSkssqz());
        String taxlimit = requestModel.getBusinessValue("taxlimit");
        if ((taxlimit == null || taxlimit.isEmpty()) && requestModel.getSkssqq() != null && requestModel.getSkssqz() != null) {
            taxlimit = DateUtils.getTaxLimit(DateUtils.stringToDate(requestModel.getSkssqq()), DateUtils.stringToDate(requestModel.getSkssqz()));
        }
        param.put("taxlimit", taxlimit);
        return param;
    }
}
