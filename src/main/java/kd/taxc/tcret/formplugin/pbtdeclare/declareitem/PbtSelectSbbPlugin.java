/*
 * A dialog listing bills filtered to the "sbbids" custom param. Each of its two buttons writes an
 * operation log, returns a map to the parent with "key" set to "newsbb" or "btnok" (the latter
 * with the first selected row under "data"), and closes the view. beforeClosed then adds
 * "changetype" from the custom params to whatever return data is set.
 */
package kd.taxc.tcret.formplugin.pbtdeclare.declareitem;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.service.ServiceFactory;

public class PbtSelectSbbPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        BillList billlistap = this.getControl("billlistap");
        Object sbbids = this.getView().getFormShowParameter().getCustomParam("sbbids");
        // The "sbbids" object is used as passed for the "in" filter, so the list shows only those
        // declarations.
        billlistap.setFilter(new QFilter("sbbid", "in", sbbids));
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"newsbb", "btnok"});
    }

    @Override
    public void click(EventObject evt) {
        // The source is cast to Button; only the two keys registered in registerListener reach
        // this method.
        String key = ((Button)evt.getSource()).getKey();
        Map<String, Object> returnData = new HashMap<>();

        if ("newsbb".equals(key)) {
            returnData.put("key", "newsbb");

            //操作日志
            AppLogInfo appLogInfo = new AppLogInfo();
            appLogInfo.setBizAppID("0O65K4HJ9WA2");
            appLogInfo.setBizObjID("tcret_pbt_selectsbb");
            ILogService service = ServiceFactory.getService(ILogService.class);
            appLogInfo.setOpName(ResManager.loadKDString("新建申报表", "PbtSelectSbbPlugin_1", "taxc-tcret", new Object[0]));
            appLogInfo.setOpDescription(ResManager.loadKDString("新建申报表成功", "PbtSelectSbbPlugin_2", "taxc-tcret", new Object[0]));
            service.addLog(appLogInfo);

        } else if ("btnok".equals(key)) {
            BillList billlistap = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            // With nothing selected, a tip is shown and the method returns before closing, so the
            // dialog stays open.
            if(selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择申报表。", "PbtSelectSbbPlugin_0", "taxc-tcret", new Object[0]));
                return;
            }
            returnData.put("key", "btnok");
            // Only the first selected row is returned, even when several are selected.
            returnData.put("data", selectedRows.get(0));

            //操作日志
            AppLogInfo appLogInfo = new AppLogInfo();
            appLogInfo.setBizAppID("0O65K4HJ9WA2");
            appLogInfo.setBizObjID("tcret_pbt_selectsbb");
            ILogService service = ServiceFactory.getService(ILogService.class);
            appLogInfo.setOpName(ResManager.loadKDString("确定", "PbtSelectSbbPlugin_3", "taxc-tcret", new Object[0]));
            appLogInfo.setOpDescription(String.format(ResManager.loadKDString("确定选择编码为%s的申报表进行财产和行为税纳税申报", "PbtSelectSbbPlugin_4", "taxc-tcret", new Object[0]), selectedRows.get(0).getBillNo()));
            service.addLog(appLogInfo);
        }

        // Both keys return their map and close; closing then runs beforeClosed.
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        FormView source = (FormView)e.getSource();
        // 读取视图中已设置的返回数据，补充变更类型后再回传
        Field field = ReflectionUtils.findField(source.getClass(), "returnToParentData");
        AccessibleObject.setAccessible(new AccessibleObject[]{field}, Boolean.TRUE);
        Map<String, Object> returnData = (Map<String, Object>) ReflectionUtils.getField(field, source);
        if(returnData == null) {
            returnData = new HashMap<>();
        }
        returnData.put("changetype", this.getView().getFormShowParameter().getCustomParam("changetype"));
        // Returning again replaces the data sent earlier with the map that now also holds
        // "changetype".
        this.getView().returnDataToParent(returnData);
    }
}
