/*
 * Requires a chosen project before the form's control passes, and resets the tax period whenever
 * the project changes. checkControlValue reads the project key that propertyChanged stores in the
 * page cache as taxsourceid. On a project change, both dates are cleared under code_change_*
 * flags. For a new project, the period that DateUtils.getPrePeriodByTaxLimit gives for today's
 * date and the project's payment deadline is then filled in.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs.listener;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class XmListener implements IControlListener {
    public static final String TDZZS_XM = "tdzzsxm";//土地增值税项目

    @Override
    public boolean checkControlValue(IFormView view, IPageCache pageCache, IDataModel model) {
        String datatype = pageCache.get("datatype");
        // When the cached datatype is "2", the project check is skipped and the control passes.
        if ("2".equals(datatype)) {
            return true;
        }
        String tdzzsxm = pageCache.get("taxsourceid");//土地增值税项目主键
        // taxsourceid is put by propertyChanged below, so an empty key means no project is held;
        // the method then shows an error and returns false.
        if (EmptyCheckUtils.isEmpty(tdzzsxm)) {
            view.showErrorNotification(ResManager.loadKDString("请先选择项目名称", "XmListener_0", "taxc-tcret", new Object[]{}));
            return false;
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        String propertyName = e.getProperty().getName();
        if (TDZZS_XM.equals(propertyName)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // A flag is put only when the field holds a value, so that the period listener
            // swallows the clearing instead of acting on it.
            if (model.getValue("skssqq") != null) {
                pageCache.put("code_change_skssqq", "true");
            }
            model.setValue("skssqq", null);
            if (model.getValue("skssqz") != null) {
                pageCache.put("code_change_skssqz", "true");
            }
            model.setValue("skssqz", null);
            // Both dates were already cleared above; with no project, the cached key and date
            // entries are removed too.
            if (null == newValue) {
                pageCache.remove("taxsourceid");
                pageCache.remove("skssqq");
                pageCache.remove("skssqz");
                return;
            }
            DynamicObject dynamicObject = (DynamicObject) newValue;
            Long id = dynamicObject.getLong("id");//项目主键
            pageCache.put("taxsourceid", String.valueOf(id));
            // 获取项目信息
            DynamicObject projectInfo = BusinessDataServiceHelper.loadSingleFromCache(id, "tdm_tdzzs_clearing_unit");
            String taxlimit = projectInfo.getString("paymentdeadline");//缴税时限
            // The period is worked out from the system clock and the project's deadline. When the
            // result is null, both dates stay empty.
            Map<String, Date> skssqzMap = DateUtils.getPrePeriodByTaxLimit(new Date(), taxlimit);
            if (skssqzMap != null) {
                Date skssqz = (Date) model.getValue("skssqz");
                if (skssqz != null && skssqz.compareTo(skssqzMap.get("endDate")) != 0) {
                } else {
                    pageCache.put("code_change_skssqq", "true");
                }
                // Only the start date is flagged, so setting the end date afterwards reaches the
                // period listener without a flag.
                pageCache.put("code_change_skssqq", "true");
                model.setValue("skssqq", skssqzMap.get("startDate"));
                model.setValue("skssqz", skssqzMap.get("endDate"));
            }
        }
    }
}
