/*
 * Before the bill's data is bound, checks the selected org's licence for the form's app and clears
 * the org field when the check reports it unauthorised. The org's zero-declare system parameter
 * under tcret decides which check runs.
 */
package kd.taxc.tcret.formplugin.license;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

public class ExtendAbstractBillPlugin extends AbstractBillPlugIn {
    @Override
    public void beforeBindData(EventObject e) {
        // 校验所属组织授权信息，未授权则清空组织字段
        super.afterBindData(e);
        String appId = this.getView().getFormShowParameter().getAppId();

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");

        // With no org selected there is nothing to check, so the form keeps its data.
        if (org == null) {
            return;
        }
        Long orgid = org.getLong("id");
        boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", orgid);
        boolean notAuthorize = false;
        if (zeroDeclare) {
            notAuthorize = LicenseCheckServiceHelper.checkOrgIsLogout(orgid, this.getView(), appId);
        } else {
            // 校验是否具备所属组织授权信息
            notAuthorize = LicenseCheckServiceHelper.check(orgid, this.getView(), appId);
        }
        if (notAuthorize) {
            // Clearing the org forces the user to pick an authorised one.
            this.getModel().setValue("org", null);
            return;
        }
    }

}
