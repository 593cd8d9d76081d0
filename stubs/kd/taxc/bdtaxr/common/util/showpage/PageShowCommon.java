// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * Opens forms, bills and lists from a view. A close callback, when a plug-in is given, goes to
 * that plug-in with the form id as its action id. Sizes (StyleCss) have no effect in this
 * replacement, which has no screen.
 */
public class PageShowCommon {

    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, ?> params, IFormPlugin plugin) {
        showForm(OperationStatus.ADDNEW, showType, null, formId, view, params, plugin);
    }

    public static void showForm(OperationStatus status, ShowType showType, String formId, IFormView view,
            Map<String, ?> params, IFormPlugin plugin) {
        showForm(status, showType, null, formId, view, params, plugin);
    }

    public static void showForm(OperationStatus status, ShowType showType, StyleCss styleCss, String formId,
            IFormView view, Map<String, ?> params, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        show(parameter, status, showType, view, params, plugin);
    }

    /** Opens the bill of the form: the record pkId (none: a new bill) in the status. */
    public static void showBill(ShowType showType, String formId, Object pkId, IFormView view, Map<String, ?> params,
            OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        show(parameter, status, showType, view, params, null);
    }

    /** Opens the list (form "bos_list") of the entity. */
    public static void showBillList(ShowType showType, String formId, IFormView view, Map<String, ?> params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        show(parameter, OperationStatus.VIEW, showType, view, params, null);
    }

    private static void show(FormShowParameter parameter, OperationStatus status, ShowType showType, IFormView view,
            Map<String, ?> params, IFormPlugin plugin) {
        parameter.setStatus(status);
        parameter.getOpenStyle().setShowType(showType);
        if (params != null) {
            for (Map.Entry<String, ?> e : params.entrySet()) {
                parameter.setCustomParam(e.getKey(), e.getValue());
            }
        }
        if (plugin != null) {
            String actionId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId()
                    : parameter.getFormId();
            parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        }
        view.showForm(parameter);
    }
}
