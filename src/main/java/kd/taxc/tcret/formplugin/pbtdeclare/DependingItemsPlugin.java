/*
 * Backs a dialog that lists pending declare items for the user to pick. Opening is cancelled when
 * no tax office is given; otherwise the entry rows are filled from the configured items, dropping
 * those already declared elsewhere or past status "A". The list control draws its rows from the
 * model's entry rows, and the "checkbox" column is kept in step with the list selection in both
 * directions. Pressing OK returns only the checked rows to the parent form and closes the dialog.
 */
package kd.taxc.tcret.formplugin.pbtdeclare;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.DeclareItemServiceHelper;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description 待选项目列表
 */
public class DependingItemsPlugin extends AbstractFormPlugin implements
        SelectRowsEventListener,
        CreateListDataProviderListener {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        Map<String, Object> customParams = e.getFormShowParameter().getCustomParams();
        String taxoffice = (String) customParams.get("taxoffice");
        // A tax office of null or "0" counts as none selected.
        if (null == taxoffice || "0".equals(taxoffice)) {
            e.setCancelMessage(ResManager.loadKDString("请先选择税务机关。", "DependingItemsPlugin_0", "taxc-tcret"));
            e.setCancel(true);
        }
    }

    @Override
    public void initialize() {
        BillList billlistap = this.getControl("billlistap");
        billlistap.addSelectRowsListener(this);
        billlistap.addCreateListDataProviderListener(this);
        // After the list binds, rows the parent had already chosen are preselected.
        billlistap.addAfterBindDataListener(this.selectBillListRows(billlistap));
        billlistap.addListRowSelectAllListeners(this.selectAllRows());
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String taxoffice = (String) customParams.get("taxoffice");
        String orgid = (String) customParams.get("orgid");
        String declaremonth = (String) customParams.get("declaremonth");
        String sbbid = (String) customParams.get("sbbid");
        JSONArray entryentity = (JSONArray) customParams.get("entryentity");
        // Existing declaration records for the org, month and tax office, used below to filter out
        // items already taken.
        DynamicObjectCollection declareQueryCollection = PbtDeclareUtil.queryAllRecord(OperationStatus.VIEW, orgid, declaremonth, taxoffice);
        // 查询科目配置,查找并过滤掉已申报或提交的科目
        DynamicObjectCollection resultCollection = DeclareItemServiceHelper.queryList(customParams);
        IDataModel model = this.getModel();
        // Rows are created between beginInit and endInit, and the entry view is refreshed once at
        // the end.
        model.beginInit();
        for (DynamicObject object : resultCollection) {
            boolean remove = false;
            for (DynamicObject t : declareQueryCollection) {
                // An existing record matches an item when tax type and both period dates agree,
                // with the dates compared as formatted strings.
                if (object.getString("taxtype").equals(t.getString("taxtype"))
                        && DateUtils.format(object.getDate("skssqq")).equals(DateUtils.format(t.getDate("skssqq")))
                        && DateUtils.format(object.getDate("skssqz")).equals(DateUtils.format(t.getDate("skssqz")))) {
                    // A matching record removes the item unless it belongs to this sbbid and has
                    // status "A"; for example, the same item under another sbbid is removed, while
                    // a match on this sbbid in status "A" keeps it and the search goes on.
                    if (!t.getString("sbbid").equals(sbbid) || !"A".equals(t.getString("billstatus"))) {
                        remove = true;
                        break;
                    }
                }
            }
            if (!remove) {
                int row = model.createNewEntryRow("entryentity");
                model.setValue("taxtype", object.getString("taxtype"), row);
                model.setValue("skssqq", object.getDate("skssqq"), row);
                model.setValue("skssqz", object.getDate("skssqz"), row);
                model.setValue("status", object.getString("taxstatus"), row);
                model.setValue("taxlimit", object.getString("taxlimit"), row);
                // Checkbox presets apply only when the parent passed its current rows.
                if (null != entryentity) {
                    model.setValue("checkbox", this.setCheckBox(entryentity, object), row);
                }
            }
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Returns "1" when any parent row has the same tax type and both period dates, else "0";
     * parent dates arrive as strings and are parsed and reformatted so both sides compare in one
     * format.
     */
    private Object setCheckBox(JSONArray entryentity, DynamicObject object) {
        for (int i = 0; i < entryentity.size(); i++) {
            JSONObject jsonObject = entryentity.getJSONObject(i);
            String skssqq = DateUtils.format(DateUtils.stringToDate(jsonObject.getString("skssqq")));
            String skssqz = DateUtils.format(DateUtils.stringToDate(jsonObject.getString("skssqz")));
            if (jsonObject.getString("taxtype").equals(object.getString("taxtype")) &&
                    skssqq.equals(DateUtils.format(object.getDate("skssqq"))) &&
                    skssqz.equals(DateUtils.format(object.getDate("skssqz")))) {
                return "1";
            }

        }
        return "0";
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Button) evt.getSource()).getKey())) {
            DynamicObjectCollection entryentity = new DynamicObjectCollection();
            // The rows are copied into a new collection so the filtering below leaves the model's
            // rows intact.
            entryentity.addAll(this.getModel().getEntryEntity("entryentity"));
            // An empty list means there are no items to choose, which gets a different tip from
            // "nothing checked".
            if (CollectionUtils.isEmpty(entryentity)) {
                this.getView().showTipNotification(ResManager.loadKDString("无待申报项目可选择。", "DependingItemsPlugin_1", "taxc-tcret"));
                return;
            }
            // Removes unchecked rows from a copy of the model's rows, so the model keeps them and
            // only checked rows go back to the parent.
            entryentity.removeIf(dynamicObject -> !dynamicObject.getBoolean("checkbox"));
            if (CollectionUtils.isEmpty(entryentity)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择待申报项目。", "DependingItemsPlugin_2", "taxc-tcret"));
                return;
            }
            this.getView().returnDataToParent(entryentity);
            this.getView().close();
        }
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        // Rewrites every row's checkbox from the new selection; for example, rows 0 and 2 selected
        // out of 4 give 1, 0, 1, 0.
        List<Integer> newRows = evt.getNewRows();
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        this.getModel().beginInit();
        for (int row = 0; row < rowCount; row++) {
            this.getModel().setValue("checkbox", newRows.contains(row) ? "1" : "0", row);
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The provider ignores start and limit and always returns all entry rows of this form's
        // model, so the list shows exactly what afterCreateNewData built.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                return DependingItemsPlugin.this.getModel().getEntryEntity("entryentity");
            }
        });
    }

    /**
     * Select-all marks every row's checkbox as "1" on the list's model.
     */
    private Consumer<ListRowSelectAllEvent> selectAllRows() {
        return listRowSelectAllEvent -> {
            BillList billlist = (BillList) listRowSelectAllEvent.getSource();
            IDataModel model = billlist.getModel();
            int rowCount = model.getEntryRowCount("entryentity");
            for (int i = 0; i < rowCount; i++) {
                model.setValue("checkbox", "1", i);
            }
        };
    }

    /**
     * Computes the indexes of rows matching the parent's rows and selects them in the list, so the
     * initial list selection agrees with the preset checkboxes.
     */
    private AfterBindDataListener selectBillListRows(BillList billlistap) {
        return afterBindDataEvent -> {
            List<Integer> rows = new ArrayList<>();
            DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
            int row = 0;
            for (DynamicObject object : collection) {
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                JSONArray entryentity = (JSONArray) customParams.get("entryentity");
                Object isChecked = null != entryentity ? this.setCheckBox(entryentity, object) : "0";
                if ("1".equals(isChecked)) {
                    rows.add(row);
                }
                // The index counts every row, matched or not, so it stays aligned with the list's
                // row positions.
                row++;
            }
            // BillList.selectRows takes a primitive int array, so the collected indexes are
            // unboxed into one.
            int[] integers = new int[rows.size()];
            int i = 0;
            for (Integer r : rows) {
                integers[i++] = r;
            }
            billlistap.selectRows(integers);
        };
    }

}
