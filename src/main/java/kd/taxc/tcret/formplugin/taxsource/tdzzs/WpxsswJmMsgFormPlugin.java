/*
 * Opens and runs a modal form where the user enters tax reduction rows, one deduction code and
 * amount each, for one declaration and one house type. showJmMsgMethod is called from a parent
 * view; it builds the form's parameters from the parent's declareRequestData and takes houtype
 * from the clicked cell id. On opening, the form sets its title by houtype and fills its grid from
 * tcret_wp_jm_entry in read mode, otherwise from tcret_wp_jm_entry_tp. On save it checks the rows
 * and replaces the tcret_wp_jm_entry_tp rows for that sbbid and houtype. It then returns the
 * summed amount to the parent and closes, while the deduction picker hides codes already used in
 * the grid.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/**
 * 减免税信息填写界面
 */
public class WpxsswJmMsgFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        // Every value read here was put in by showJmMsgMethod when it opened this form.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String houtype = (String)customParams.get("houtype");
        String title = ResManager.loadKDString("税收减免性质表（普通住宅）","WpxsswJmMsgFormPlugin_0", "taxc-tcret", new Object[0]);
        // fptzz and qtlxfc get their own titles; any other houtype, including null, keeps the
        // default title.
        if ("fptzz".equals(houtype)){
            title = ResManager.loadKDString("税收减免性质表（非普通住宅）","WpxsswJmMsgFormPlugin_1", "taxc-tcret", new Object[0]);
        } else if ("qtlxfc".equals(houtype)){
            title = ResManager.loadKDString("税收减免性质表（其他类型房地产）","WpxsswJmMsgFormPlugin_2", "taxc-tcret", new Object[0]);
        }
        this.getView().setFormTitle(new LocaleString(title));

        // A missing operation becomes an empty string, which counts as not read below.
        String operation = customParams.get("operation") != null ? customParams.get("operation").toString() : "";
        this.getModel().setValue("operation", operation);

        String sbbid = (String)customParams.get("sbbid");
        // Long.parseLong needs sbbid present and numeric; a null or non-numeric value throws here.
        QFilter sbbidFilter = new QFilter("sbbid", "=", Long.parseLong(sbbid));
        QFilter houtypeFilter = new QFilter("houtype", "=", houtype);
        String entryname = "tcret_wp_jm_entry";
        // Only operation read loads tcret_wp_jm_entry; any other value, empty included, loads
        // tcret_wp_jm_entry_tp, the entity save writes to, so reopening for edit shows the last
        // saved rows.
        if (!"read".equals(operation)) {
            entryname = "tcret_wp_jm_entry_tp";
        }

        DynamicObjectCollection tcretWpJmEntry = QueryServiceHelper.query(entryname, "id,taxdeduction,jmse,sbbid", new QFilter[]{sbbidFilter,houtypeFilter});
        // Each row found becomes a new grid row; with no rows the grid stays empty.
        for (DynamicObject object: tcretWpJmEntry){
            int rowIndex = this.getModel().createNewEntryRow("entity");
            this.getModel().setValue("taxdeduction", object.get("taxdeduction"), rowIndex);
            this.getModel().setValue("jmse", object.get("jmse"), rowIndex);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only a Donothing operation with key save is handled here; every other operation passes
        // through untouched.
        if (args.getSource() instanceof Donothing) {
            if ("save".equals(((Donothing) args.getSource()).getOperateKey())){
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                // A row without taxdeduction shows an error and ends the handling before anything
                // is deleted or saved.
                DynamicObjectCollection entity = this.getModel().getEntryEntity("entity");
                //校验
                if (entity.stream().filter(s->s.get("taxdeduction") == null).findAny().isPresent()){
                    this.getView().showErrorNotification(ResManager.loadKDString("减免性质代码为空，请填写。","WpxsswJmMsgFormPlugin_3", "taxc-tcret", new Object[0]));
                    return;
                }
                // Sums jmse over all rows starting from zero; for example, rows of 100.50 and 20
                // give 120.50, and an empty grid gives 0.
                BigDecimal jmse = entity.stream().map(s->s.getBigDecimal("jmse")).reduce(BigDecimal.ZERO, BigDecimal::add);
                String sbbid = (String)customParams.get("sbbid");
                String houtype = (String)customParams.get("houtype");
                //删除当前减免类型的减免税信息表
                QFilter sbbidFilter = new QFilter("sbbid", "=", Long.parseLong(sbbid));
                QFilter houtypeFilter = new QFilter("houtype", "=", houtype);
                // Deleting all rows for this sbbid and houtype first makes saving a full
                // replacement, so rows removed from the grid disappear and kept rows are not
                // stored twice.
                DeleteServiceHelper.delete("tcret_wp_jm_entry_tp",new QFilter[]{sbbidFilter,houtypeFilter});
                //保存减免税信息
                List<DynamicObject> dynamicObjects = new ArrayList<>();
                for(DynamicObject object : entity){
                    DynamicObject result = BusinessDataServiceHelper.newDynamicObject("tcret_wp_jm_entry_tp");
                    result.set("sbbid", Long.parseLong(sbbid));
                    result.set("houtype", houtype);
                    // Stores the id of the chosen deduction rather than the base data object.
                    result.set("taxdeduction", object.get("taxdeduction.id"));
                    result.set("jmse", object.get("jmse"));
                    dynamicObjects.add(result);
                }
                // With an empty grid the delete above still runs, so saving clears every row for
                // this house type.
                if (dynamicObjects.size() > 0) {
                    SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
                }

                // The map the form was opened with goes back to the parent with adjustsumamout
                // added as the total's string form; the parent view is sent the action before this
                // form closes.
                customParams.put("adjustsumamout", jmse.toString());
                this.getView().returnDataToParent(customParams);
                this.getView().sendFormAction(this.getView().getParentView());
                this.getView().close();
            }
        }
    }

    /**
     * 打开减免税信息填写界面
     * @param plugin 接收关闭回调的插件
     */
    public void showJmMsgMethod(String cellid, JSONObject params, IFormView view, IFormPlugin plugin) {
        // Reads declareRequestData from the parent view's custom params; its org id and id must be
        // set, since toString on a null throws.
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(32);
        Map<String, Object> viewParams = view.getFormShowParameter().getCustomParams();
        DeclareRequestModel declareModel = (DeclareRequestModel) SerializationUtils.fromJsonString((String)viewParams.get("declareRequestData"), DeclareRequestModel.class);
        customParams.put("org", declareModel.getOrgId().toString());
        customParams.put("sbbid", declareModel.getId().toString());
        customParams.put("operation", params.getString("operation"));

        customParams.put("cellid", cellid);
        // houtype is the third '#'-separated part of cellid, so a cellid of x#y#fptzz gives fptzz;
        // a cellid with fewer than three parts throws.
        customParams.put("houtype", cellid.split("#")[2]);
        customParams.put("fromForm", "tcret_tdzzswp_jm_tz");
        FormShowParameter param = new FormShowParameter();
        param.setFormId("tcret_tdzzswp_jm_tz");
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // When the modal closes, plugin is called back with the action id cell_click_popup.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "cell_click_popup");
        param.setCloseCallBack(closeCallBack);
        view.showForm(param);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast expects taxdeduction to be a BasedataEdit; this hooks beforeF7Select below to
        // its picker.
        BasedataEdit base = (BasedataEdit) this.getView().getControl("taxdeduction");
        base.addBeforeF7SelectListener(this);
    }

    /**
     * 选择减免性质时，过滤掉已选过的减免性质
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt){
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entity");
        // Collects the ids of deductions already chosen in the grid, skipping rows where none is
        // set.
        List<Object> taxdeduction = entity.stream().filter(s->s.get("taxdeduction") != null).map(k -> k.get("taxdeduction.id")).collect(Collectors.toList());
        // The not-in filter is added only when something is chosen, and it is appended to the
        // list's existing filters instead of replacing them.
        if (!CollectionUtils.isEmpty(taxdeduction)){
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id","not in",taxdeduction));
        }
    }
}
