/*
 * Dialog that lets the user pick a tax source type and passes the choice back through the form's
 * custom parameter map. Clicking OK stores the form id mapped from the selected radio value under
 * "formId" and closes the view; beforeClosed then returns the whole map to the parent.
 */
package kd.taxc.tcret.formplugin.taxsource.dialog;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.taxc.tcret.common.enums.HbsSourceEnum;

/**
 * 税源类型选择弹窗，确定后将所选类型对应的表单标识回传给父页面
 */
public class HbsTaxSourceTypeSelectPlugin extends AbstractBillPlugIn {

    private String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        if (BTNOK.equals(key)) {
            String type = (String) this.getModel().getValue("radiogroupfield");
            params.put("formId", HbsSourceEnum.getEntityByType(type));
        }
        // The view closes after every registered click, but only the OK button writes formId.
        this.getView().close();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // This runs on every close, so the parent receives the map even when no formId was written
        // here.
        this.getView().returnDataToParent(getView().getFormShowParameter().getCustomParams());
    }
}
