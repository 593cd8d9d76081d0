/*
 * After a worksheet record loads, its drafttype is read from tcret_fcs_accrual_draft. "fcs" and
 * "cztdsys" stay in this form through the normal load. Other types replace the current form with
 * their own worksheet form, opened in view mode with drafttype and isFormViewFlow set.
 */
package kd.taxc.tcret.formplugin.accrual;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcret.common.constant.TcretAccrualConstant;

public class WorkflowViewAccrualPlugin extends AbstractBillPlugIn implements TcretAccrualConstant {

    @Override
    public void afterLoadData(EventObject e) {
        Map<String, Object> customParams = new HashMap<>(4);
        // The id is turned into a string and parsed as a long, so it must hold a numeric value.
        String maindataid = this.getModel().getValue("id").toString();
        DynamicObject current = BusinessDataServiceHelper.loadSingle(Long.parseLong(maindataid), "tcret_fcs_accrual_draft");
        String taxType = current.getString("drafttype");
        if ("fcs".equals(taxType) || "cztdsys".equals(taxType)) {
            // The base afterLoadData runs only on this path; the redirect path never calls it.
            super.afterLoadData(e);
            return;
        }
        customParams.put("drafttype", taxType);
        String formId = "tcret_fcs_accrual_draft";
        // 按底稿类型选择要打开的底稿表单
        switch (taxType) {
            case "yhs":
                formId = "tcret_yhs_acccrual";
                break;
            case "hjbhs":
                formId = "tcret_hbs_accrual_draft";
                break;
            case "ccs":
                formId = "tcret_ccs_accrual_draft";
                break;
            case "szys":
                formId = "tcret_szys_accrual_draft";
                break;
            // Unlisted types keep tcret_fcs_accrual_draft as the form to open.
            default:
                break;
        }
        customParams.put("isFormViewFlow", true);
        PageShowCommon.showBill(ShowType.InCurrentForm, formId, Long.parseLong(maindataid), this.getView(), customParams, OperationStatus.VIEW);
    }
}
