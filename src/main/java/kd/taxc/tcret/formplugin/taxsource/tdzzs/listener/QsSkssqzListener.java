/*
 * Keeps the tax-period start (skssqq) no later than its end (skssqz) once a project (tdzzsxm) is
 * chosen. A valid change, or one where either date is empty, goes on to
 * handler.afterPropertyChanged. An invalid change shows a tip and clears the field that changed. A
 * code_change_* flag in the page cache marks the next event for that field, which removes the flag
 * and returns without checking.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs.listener;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.impl.SkssqQZListener;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class QsSkssqzListener extends SkssqQZListener {
    @Override
    public void propertyChanged(PropertyChangedArgs e, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSets = e.getChangeSet();
        if ("skssqq".equals(propertyName)) {
            // The flag may come from this listener or from a project listener, and it is consumed
            // here before the project check.
            if (StringUtil.isNotEmpty(pageCache.get("code_change_skssqq"))) {
                pageCache.remove("code_change_skssqq");
                return;
            }
            DynamicObject xm = (DynamicObject) model.getValue("tdzzsxm");
            if (xm == null) {
                return;
            }
            Date skssqq = (Date) changeSets[0].getNewValue();
            Date skssqz = (Date) model.getValue("skssqz");
            // Equal dates pass, because only a compareTo result above zero is rejected.
            if (skssqq == null || skssqz == null || skssqq.compareTo(skssqz) <= 0) {
                handler.afterPropertyChanged(e, "propertyChanged");
                return;
            }
            view.showTipNotification(ResManager.loadKDString("所属税期填写不正确", "QsSkssqzListener_0", "taxc-tcret", new Object[]{}));
            // The flag is put before setValue, so the skssqq change raised by clearing the field
            // ends at the flag check above.
            pageCache.remove("skssqq");
            pageCache.put("code_change_skssqq", "true");
            model.setValue("skssqq", null);
        } else if ("skssqz".equals(propertyName)) {
            // Unlike the start branch, the project is checked before the flag, so with no project
            // a pending skssqz flag stays in the cache.
            DynamicObject xm = (DynamicObject) model.getValue("tdzzsxm");
            if (xm == null) {
                return;
            }
            if (StringUtil.isNotEmpty(pageCache.get("code_change_skssqz"))) {
                pageCache.remove("code_change_skssqz");
                return;
            }
            Date skssqq = (Date) model.getValue("skssqq");
            Date skssqz = (Date) changeSets[0].getNewValue();
            if (skssqq == null || skssqz == null || skssqq.compareTo(skssqz) <= 0) {
                handler.afterPropertyChanged(e, "propertyChanged");
                return;
            }
            view.showTipNotification(ResManager.loadKDString("所属税期填写不正确", "QsSkssqzListener_0", "taxc-tcret", new Object[]{}));
            pageCache.put("code_change_skssqz", "true");
            pageCache.remove("skssqz");
            model.setValue("skssqz", null);
        }
    }
}
