// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.declare.listener.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;

/** The org control ("org"): must be filled; a change is cached ("orgid") and passed on. */
public class OrgListener implements IControlListener {
    @Override
    public boolean checkControlValue(IFormView view, IPageCache pageCache, IDataModel model) {
        if (model.getValue("org") == null) {
            view.showErrorNotification("Select the tax org first.");
            return false;
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        if (!"org".equals(e.getProperty().getName())) {
            return;
        }
        Object org = model.getValue("org");
        if (org instanceof DynamicObject) {
            pageCache.put("orgid", String.valueOf(((DynamicObject) org).getPkValue()));
        } else {
            pageCache.remove("orgid");
        }
        afterPropertyChanged(e, handler, view, pageCache, model);
    }

    @Override
    public void afterPropertyChanged(PropertyChangedArgs e, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        handler.afterPropertyChanged(e, "orgChange");
    }
}
