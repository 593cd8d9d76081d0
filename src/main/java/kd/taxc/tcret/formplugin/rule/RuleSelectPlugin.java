/*
 * Lets the user pick enabled public rules of one organization from a list and returns their
 * primary keys to the form that opened it. initialize limits the list to the organization passed
 * in the custom parameters. afterCreateNewData pre-selects rules listed in the ruleentity
 * parameter and activates the tab named by current_tab. The OK button returns the selected keys
 * under "fcczzj" and closes the form.
 */
package kd.taxc.tcret.formplugin.rule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;

public class RuleSelectPlugin extends AbstractFormPlugin implements TabSelectListener {
    /**
     * Name of the custom parameter holding the tab to activate; afterCreateNewData calls toString
     * on it, so the opener must always pass it.
     */
    private static final String CURRENT_TAB = "current_tab";
    @Override
    public void registerListener(EventObject e) {
        super.addClickListeners("btnok");
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void initialize() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject org = (JSONObject) customParams.get("org");
        //组织
        QFilter q1 = new QFilter("org", "=", org == null ? Long.valueOf(0L) : org.getLong("id"));
        //公有
        QFilter q2 = new QFilter("ruletype", "=", "public");
        //启用
        QFilter q3 = new QFilter("enable", "=", true);
        //设置过滤
        setFilter("fcczzjlist", q1, q2, q3);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The ruleentity parameter must be present, because the loop calls size on it.
        JSONArray ruleentity = (JSONArray) customParams.get("ruleentity");
        selectRules(ruleentity, "fcczzjlist", "fcczzj");
        Tab tabap = this.getControl("tabap");
        tabap.activeTab(customParams.get(CURRENT_TAB).toString());
    }

    private void selectRules(JSONArray ruleentity, String billList, String type) {
        BillList list = this.getControl(billList);
        //选中的规则行
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();

        for (int i = 0; i < ruleentity.size(); i++) {
            JSONObject jsonObject = ruleentity.getJSONObject(i);
            String type1 = jsonObject.getString("type");
            // Every entry needs a type. For example, {"type":"fcczzj","ruleid":101} pre-selects
            // rule 101, while an entry of any other type is skipped.
            if (type1.equals(type)) {
                Long ruleid = jsonObject.getLong("ruleid");
                listSelectedRowCollection.add(new ListSelectedRow(ruleid));
            }
        }
        // The collected rows replace the list's selection in a single call.
        list.putSelectedRows(listSelectedRowCollection);
    }

    //设置过滤
    private void setFilter(String billList, QFilter... filters) {
        BillList list = this.getControl(billList);
        ListFilterParameter filterParameter = new ListFilterParameter();
        for (QFilter filter : filters) {
            // Each filter is added to the parameter, so all three conditions apply together.
            filterParameter.getQFilters().add(filter);
        }
        list.setFilterParameter(filterParameter);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button && "btnok".equals(((Button) source).getKey())) {
            Map<String, Object[]> result = new HashMap<>();
            //返回选中的规则
            BillList fcczzjlist = this.getControl("fcczzjlist");
            ListSelectedRowCollection fcczzjrows = fcczzjlist.getSelectedRows();
            // The result is built before the empty check but is only returned when at least one
            // key was selected.
            Object[] fcczzjids = fcczzjrows.getPrimaryKeyValues();
            result.put("fcczzj", fcczzjids);
            // With no selection an error is shown and the form stays open.
            if (fcczzjids.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择至少一条规则！", "RuleSelectPlugin_0", "taxc-tcret", new Object[0]));
                return;
            }

            // Data is handed to the parent before the form closes, so the parent's close callback
            // can read it.
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }


    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

    }
}
