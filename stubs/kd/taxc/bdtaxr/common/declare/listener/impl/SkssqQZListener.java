// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.declare.listener.impl;

import java.util.Date;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * The period controls ("skssqq", "skssqz"): both must be filled and in order. An accepted change
 * is cached (yyyy-MM-dd) and passed on; a start after the end is refused and the changed date cleared.
 */
public class SkssqQZListener implements IControlListener {
    @Override
    public boolean checkControlValue(IFormView view, IPageCache pageCache, IDataModel model) {
        if (model.getValue("skssqq") == null || model.getValue("skssqz") == null) {
            view.showErrorNotification("Fill in the tax period first.");
            return false;
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        String name = e.getProperty().getName();
        if (!"skssqq".equals(name) && !"skssqz".equals(name)) {
            return;
        }
        Date start = (Date) model.getValue("skssqq");
        Date end = (Date) model.getValue("skssqz");
        if (start != null && end != null && start.after(end)) {
            view.showTipNotification("The start of the tax period is after its end.");
            pageCache.remove(name);
            model.setValue(name, null);
            return;
        }
        Date changed = "skssqq".equals(name) ? start : end;
        if (changed == null) {
            pageCache.remove(name);
        } else {
            pageCache.put(name, DateUtils.format(changed));
        }
        afterPropertyChanged(e, handler, view, pageCache, model);
    }

    @Override
    public void afterPropertyChanged(PropertyChangedArgs e, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        handler.afterPropertyChanged(e, "propertyChanged");
    }
}
