/*
 * Snaps an entered period date to the start and end that DateUtils.getPeriodByTaxLimit derives
 * from that date and the project's paymentdeadline. It writes both derived dates and then passes
 * the event to handler.afterPropertyChanged. With no project chosen, a non-empty date only brings
 * a tip to pick the project first, and the date stays as entered. A code_change_* flag in the page
 * cache makes the event remove the flag and return, so other listeners can set dates without this
 * adjustment.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs.listener;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.impl.SkssqQZListener;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class SySkssqzListener extends SkssqQZListener {
    @Override
    public void propertyChanged(PropertyChangedArgs e, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSets = e.getChangeSet();
        if ("skssqq".equals(propertyName)) {
            // The flag is put by code such as the project listener, and each flag suppresses one
            // event.
            if (StringUtil.isNotEmpty(pageCache.get("code_change_skssqq"))) {
                pageCache.remove("code_change_skssqq");
                return;
            }
            Date skssqq = (Date) changeSets[0].getNewValue();

            DynamicObject xm = (DynamicObject) model.getValue("tdzzsxm");
            if (xm == null) {
                // Clearing a date without a project stays silent, and only a non-empty date brings
                // the tip.
                if (skssqq != null) {
                    view.showTipNotification(ResManager.loadKDString("请先选择”项目名称“。", "SySkssqzListener_1", "taxc-tcret", new Object[]{}));
                }
                return;
            }
            String taxlimit = xm.getString("paymentdeadline");//缴税时限
            // With an empty date or a blank deadline the dates are kept as they are, but the
            // handler is still called.
            if (skssqq != null && StringUtil.isNotBlank(taxlimit)) {
                Map<String, Date> period = DateUtils.getPeriodByTaxLimit(skssqq, taxlimit);
                // No code_change flag is put before these calls, so any change events they raise
                // are not suppressed here.
                model.setValue("skssqq", period.get("startDate"));
                model.setValue("skssqz", period.get("endDate"));
            }
            handler.afterPropertyChanged(e, "propertyChanged");
        } else if ("skssqz".equals(propertyName)) {
            if (StringUtil.isNotEmpty(pageCache.get("code_change_skssqz"))) {
                pageCache.remove("code_change_skssqz");
                return;
            }
            DynamicObject xm = (DynamicObject) model.getValue("tdzzsxm");
            Date skssqz = (Date) changeSets[0].getNewValue();
            if (xm == null) {
                if (skssqz != null) {
                    view.showTipNotification(ResManager.loadKDString("请先选择”项目名称“。", "SySkssqzListener_1", "taxc-tcret", new Object[]{}));
                }
                return;
            }
            String taxlimit = xm.getString("paymentdeadline");//缴税时限
            if (skssqz != null && StringUtil.isNotBlank(taxlimit)) {
                // This is the same derivation as the start branch, keyed on the new end date
                // instead.
                Map<String, Date> period = DateUtils.getPeriodByTaxLimit(skssqz, taxlimit);
                model.setValue("skssqq", period.get("startDate"));
                model.setValue("skssqz", period.get("endDate"));
            }
            handler.afterPropertyChanged(e, "propertyChanged");
        }
    }
}
