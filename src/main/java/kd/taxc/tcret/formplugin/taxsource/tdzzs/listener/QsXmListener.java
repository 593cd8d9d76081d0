package kd.taxc.tcret.formplugin.taxsource.tdzzs.listener;

import java.util.Date;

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

/**
 * Project selector for the type with ids prefixed Qs: choosing a project sets the period from the
 * project's confirmed date up to the end of the current month.
 */
public class QsXmListener implements IControlListener {
    public static final String TDZZS_XM = "tdzzsxm";//土地增值税项目

    @Override
    public boolean checkControlValue(IFormView view, IPageCache pageCache, IDataModel model) {
        String datatype = pageCache.get("datatype");
        // Data type "2" needs no project, so the check passes without taxsourceid.
        if ("2".equals(datatype)) {
            return true;
        }
        String tdzzsxm = pageCache.get("taxsourceid");//土地增值税项目主键
        if (EmptyCheckUtils.isEmpty(tdzzsxm)) {
            view.showErrorNotification(ResManager.loadKDString("请先选择项目名称", "QsXmListener_0", "taxc-tcret", new Object[]{}));
            return false;
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e, IDeclareHandler handler, IFormView view, IPageCache pageCache, IDataModel model) {
        String propertyName = e.getProperty().getName();
        if (TDZZS_XM.equals(propertyName)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (null == newValue) {
                // Clearing the project also drops the cached id and period keys, so
                // checkControlValue fails until a new project is picked.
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
            // The flag suppresses the one skssqq event below; it is removed once the value is set.
            pageCache.put("code_change_skssqq", "true");
            Date startdate = projectInfo.getDate("startdate");//清算单位列表已确认日期
            // 直接设置为项目确认日期
            model.setValue("skssqq", startdate);
            pageCache.remove("code_change_skssqq");
            // No flag for skssqz: its change below goes through the period listener's order check.
            // The end is the last day of the current month, taken from the system clock.
            model.setValue("skssqz", DateUtils.getLastDateOfMonth1(new Date()));
        }
    }
}
