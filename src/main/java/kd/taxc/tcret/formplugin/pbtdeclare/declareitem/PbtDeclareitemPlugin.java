/*
 * Fills the "entryentity" grid with tax-type periods read from declare main records for the
 * "sbbid" passed in the form's custom params, and sets the "isxxwlqy" and "detaildeclare" fields.
 * refreshList runs on new data and on the "refreshlist" toolbar item. The "selectitems" item opens
 * a modal picker fed from the parent view's page cache; the collection it returns refills the grid
 * through closedCallBack, which then recomputes isxxwlqy. The show parameter's custom params map
 * is shared state: every change to isxxwlqy or detaildeclare is written back into it, and orgid
 * and declaremonth are read from it.
 */
package kd.taxc.tcret.formplugin.pbtdeclare.declareitem;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;
import kd.taxc.tcret.common.utils.TcretSystemParamUtil;

public class PbtDeclareitemPlugin extends AbstractBillPlugIn {
    /**
     * Registration type numbers for which getXxwlqyDate returns no date range even when the
     * taxpayer type is "ybnsr"; only contains is used on this set.
     */
    private static final Set<String> GTGSH = new LinkedHashSet<String>(Arrays.asList("410", "411", "412", "413"));

    @Override
    public void registerListener(EventObject e) {
        // Both "refreshlist" and "selectitems" arrive as items of this one toolbar and are told
        // apart in itemClick.
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        if ("refreshlist".equals(itemKey)) {
            this.refreshList();
        } else if ("selectitems".equals(itemKey)) {
            this.selectitems();
        }
    }

    /**
     * Context comes from the parent view's page cache, not from this form's custom params; a blank
     * "sbbid" there stops with an error before anything is opened.
     */
    private void selectitems() {
        Map<String, Object> customParams = new HashMap<>();
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        if (StringUtil.isBlank(pageCache.get("sbbid"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先新建申报表。", "PbtDeclareitemPlugin_2", "taxc-tcret", new Object[0]));
            return;
        }
        customParams.put("orgid", pageCache.get("orgid"));
        customParams.put("declarenumber", pageCache.get("declarenumber"));
        customParams.put("taxoffice", pageCache.get("taxoffice"));
        customParams.put("declaremonth", pageCache.get("declaremonth"));
        customParams.put("sbbid", pageCache.get("sbbid"));
        customParams.put("zerodeclare", pageCache.get("zerodeclare"));
        customParams.put("haslicense", pageCache.get("haslicense"));
        customParams.put("entryentity", this.getModel().getEntryEntity("entryentity"));
        // Passing this as the callback target makes the dialog's result arrive in closedCallBack
        // under the action id "tcret_pbt_depending_items".
        PageShowCommon.showForm(ShowType.Modal, "tcret_pbt_depending_items", this.getView(), customParams, this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if ("tcret_pbt_depending_items".equals(e.getActionId())) {
            if (e.getReturnData() == null) {
                return;
            }
            // The returned rows must carry taxtype, skssqq, skssqz, taxstatus and taxlimit,
            // because refreshEntryEntity reads them and getXxwlqyDate compares their dates.
            DynamicObjectCollection collection = (DynamicObjectCollection) e.getReturnData();
            this.refreshEntryEntity(collection);
            this.refreshXxwlqy(collection);
        } else if ("hbs_source_info_dialog".equals(e.getActionId())) {
            if (e.getReturnData() == null) {
                return;
            }
            Map returnData = (Map) e.getReturnData();
            String formId = (String) returnData.get("formId");
            if (EmptyCheckUtils.isNotEmpty(formId)) {
                PageShowCommon.showBillList(ShowType.MainNewTabPage, formId, this.getView(), returnData);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.refreshList();
    }

    //查询房产税申报表同期征期数据填充分录列表
    private void refreshList() {

        // This map is changed in place below, so values put here stay visible to later events of
        // this view.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        getModel().setValue("isxxwlqy", customParams.get("isxxwlqy"));
        String detaildeclare = (String) customParams.get("detaildeclare");
        // With no detaildeclare passed but an orgid present, the org's system parameter supplies
        // it; orgid must be a numeric string or parseLong throws.
        if(EmptyCheckUtils.isEmpty(detaildeclare) && EmptyCheckUtils.isNotEmpty(customParams.get("orgid"))){
            Boolean parameter = TcretSystemParamUtil.getDetailDeclare(Long.parseLong((String)customParams.get("orgid")));
            detaildeclare = Boolean.toString(parameter);
        }
        getModel().setValue("detaildeclare", EmptyCheckUtils.isNotEmpty(detaildeclare) ? detaildeclare : "false");
        // A null or "0" taxoffice stops before the query, leaving the two fields already set
        // above.
        if (null == customParams.get("taxoffice") || "0".equals(customParams.get("taxoffice"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务机关", "PbtDeclareitemPlugin_0", "taxc-tcret", new Object[0]));
            return;
        }
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        // A blank sbbid becomes 0, so the filter matches sbbid = 0.
        Long sbbid = Long.parseLong(StringUtil.isNotBlank((String) customParams.get("sbbid")) ? (String) customParams.get("sbbid") : "0");
        QFilter q1 = new QFilter("sbbid", "=", sbbid);
        // Each returned row is one entry of a main record flattened with its header fields, so
        // billstatus, isxxwlqy and detaildeclare repeat on every row of that record.
        DynamicObjectCollection declareQueryCollection = QueryServiceHelper.query(EntityMappingUtils.getEntityName(operationStatus, "tcret_declare_main"),
                "id, entryentity.taxtype as taxtype, entryentity.skssqq as skssqq, entryentity.skssqz as skssqz, entryentity.taxlimit as taxlimit, entryentity.taxstatus as taxstatus,billstatus,isxxwlqy,detaildeclare", new QFilter[]{q1});
        //确保有申报期数据
        declareQueryCollection.removeIf(d -> d.get("skssqq") == null);
        this.refreshEntryEntity(declareQueryCollection);

        // Header values are taken from the first row only; the stored isxxwlqy is shown, while the
        // date check below only decides whether the field can be edited.
        if(!declareQueryCollection.isEmpty()){
            String isxxwlqy = declareQueryCollection.get(0).getString("isxxwlqy");
            getModel().setValue("isxxwlqy", isxxwlqy);
            customParams.put("isxxwlqy", isxxwlqy);
            detaildeclare = declareQueryCollection.get(0).getString("detaildeclare");
            getModel().setValue("detaildeclare",detaildeclare);
            customParams.put("detaildeclare",detaildeclare);
            if(!getXxwlqyDate(declareQueryCollection,null).isEmpty()){
                getView().setEnable(true, "isxxwlqy");
            }else {
                getView().setEnable(false, "isxxwlqy");
            }
        }else {
            // With no periods the flag is cleared, locked, and stored in the params as an empty
            // string.
            getModel().setValue("isxxwlqy", null);
            getView().setEnable(false, "isxxwlqy");
            customParams.put("isxxwlqy", "");
        }
    }


    //打开焦点行的税源链接
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The focused grid row's tax source link is opened before any operation, whatever its key.
        EntryGrid entryentity = this.getControl("entryentity");
        int focusRow = entryentity.getEntryState().getFocusRow();
        DynamicObject selectedRow = this.getModel().getEntryRowEntity("entryentity", focusRow);
        PbtDeclareUtil.taxSourceHyperLink(selectedRow, this.getView(), this);
    }


    /**
     * 值改变监听
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Edits are mirrored into the custom params so other readers of the show parameter see the
        // user's choice.
        if ("isxxwlqy".equals(name)) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            customParams.put("isxxwlqy",this.getModel().getValue("isxxwlqy"));
        }else if("detaildeclare".equals(name)){
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            customParams.put("detaildeclare",this.getModel().getValue("detaildeclare"));
        }
    }

    //查询房产税申报表同期征期数据填充到分录列表
    private void refreshEntryEntity(DynamicObjectCollection declareQueryCollection) {
        int row = 0;
        IDataModel model = this.getModel();
        // Existing rows are always deleted first, so an empty collection leaves an empty grid.
        model.deleteEntryData("entryentity");
        if (declareQueryCollection.size() > 0) {
            // Rows are created in one batch and filled between beginInit and endInit, with the row
            // index following the collection order; updateView then redraws the grid once.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", declareQueryCollection.size());
            for (DynamicObject object : declareQueryCollection) {
                model.setValue("taxtype", object.getString("taxtype"), row);
                model.setValue("skssqq", object.getDate("skssqq"), row);
                model.setValue("skssqz",object.getDate("skssqz"), row);
                model.setValue("taxstatus", object.getString("taxstatus"), row);
                // The same taxstatus value is written to both the taxstatus and status columns.
                model.setValue("status", object.getString("taxstatus"), row);
                model.setValue("taxlimit", object.getString("taxlimit"), row);
                row++;
            }
            model.endInit();
            getView().updateView("entryentity");
        }
    }
    /**
     * 所得税申报是否享受优惠
     * */
    private void refreshXxwlqy(DynamicObjectCollection declareQueryCollection) {
        // The flag is decided in three tiers: no tax main record gives false and locked; a declare
        // year not after the registration year gives an editable flag from
        // checkXxwlqyByTaxMainInfo; otherwise it depends on the declared periods.
        if (declareQueryCollection.size() > 0) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            String orgId = (String) customParams.get("orgid");
            // orgid is parsed with Long.valueOf, so a null or non-numeric value throws here.
            DynamicObject taxMainInfo = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgId)).getData();
            if(null == taxMainInfo){
                getModel().setValue("isxxwlqy", "false");
                customParams.put("isxxwlqy", "false");
                getView().setEnable(false, "isxxwlqy");
                return;
            }
            // Example: declaremonth in 2023 and registertime in 2023 gives 2023 <= 2023, so the
            // first tier applies; registertime in 2022 moves on to the date range.
            int year = DateUtils.getYearOfDate(DateUtils.stringToDate((String)customParams.get("declaremonth")));
            //登记年份
            int registerYear = DateUtils.getYearOfDate(taxMainInfo.getDate("registertime"));
            //享受选择默认不享受，但是当前编辑状态可勾选
            if(year <= registerYear ){
                getView().setEnable(true, "isxxwlqy");
                String  result = TaxBaseDataUtils.checkXxwlqyByTaxMainInfo(taxMainInfo);
                // Only the result "1" means true; any other value, null included, gives false.
                if("1".equals(result)){
                    getModel().setValue("isxxwlqy", "true");
                    customParams.put("isxxwlqy", "true");
                }else {
                    getModel().setValue("isxxwlqy", "false");
                    customParams.put("isxxwlqy", "false");
                }
                return ;
            }
            //获取所得税申报征期最大最小日期
            HashMap<String, Date> xxwlqyDate = this.getXxwlqyDate(declareQueryCollection,taxMainInfo);
            // The map is non-empty only when the org's change record says "ybnsr" and its
            // registration type is outside GTGSH.
            if(!xxwlqyDate.isEmpty()){
                Date skssqq = xxwlqyDate.get("skssqq");
                Date skssqz = xxwlqyDate.get("skssqz");
                getView().setEnable(true, "isxxwlqy");
                //获取变更记录
                DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgId,skssqq,skssqz);
                //查询企业所得税是否享受小微企业优惠
                String xxwlqy = TaxBaseDataUtils.queryQysdsXxwlqy(Long.valueOf(orgId), skssqq, skssqz, dynamicObject,taxMainInfo);
                // "1" sets true, "0" sets false, and anything else leaves the field null with an
                // empty string in the params, while it stays editable.
                if(null != xxwlqy && "1".equals(xxwlqy)){
                    getModel().setValue("isxxwlqy", "true");
                    customParams.put("isxxwlqy", "true");
                }else if(null != xxwlqy && "0".equals(xxwlqy)){
                    getModel().setValue("isxxwlqy", "false");
                    customParams.put("isxxwlqy", "false");
                }else {
                    getModel().setValue("isxxwlqy", null);
                    customParams.put("isxxwlqy", "");
                }
            }else{
                getModel().setValue("isxxwlqy", "false");
                getView().setEnable(false, "isxxwlqy");
                customParams.put("isxxwlqy", "false");
            }

        } else {
            // An empty collection only locks the field; its current value is kept.
            this.getView().setEnable(false, "isxxwlqy");
        }
    }
    /***
     * 获取是否优惠日期
     * */
    private HashMap<String, Date> getXxwlqyDate(DynamicObjectCollection declareQueryCollection,DynamicObject taxMainInfo) {
        // Needs a non-empty collection with non-null dates, since get(0) and before/after would
        // throw otherwise. Example: periods Jan 1–Mar 31 and Apr 1–Jun 30 give start Jan 1 and end
        // Jun 30, the widest span.
        Date start = declareQueryCollection.get(0).getDate("skssqq");
        Date end = declareQueryCollection.get(0).getDate("skssqz");
        for (DynamicObject dynamicObject : declareQueryCollection) {
            if (dynamicObject.getDate("skssqq").before(start)) {
                start = dynamicObject.getDate("skssqq");
            }
            if (dynamicObject.getDate("skssqz").after(end)) {
                end = dynamicObject.getDate("skssqz");
            }
        }

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String orgId = (String) customParams.get("orgid");
        //纳税人类型 一般纳税人/小规模纳税人
        DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgId,start,end);
        // With no change record for the org over that span, the empty map is returned.
        if (null != dynamicObject ){
            String taxpayertype = dynamicObject.getString("taxpayertype");
            // refreshXxwlqy passes the record it already loaded; refreshList passes null, so it is
            // fetched here.
            if(taxMainInfo == null){
                taxMainInfo = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgId)).getData();
            }
            //登记类型
            String registertype = null == taxMainInfo ? "" : taxMainInfo.getString("registertype.number");
            if("ybnsr".equals(taxpayertype) && (!GTGSH.contains(registertype))){
                //小微企业优惠
                HashMap<String,Date> map = new HashMap<>();
                map.put("skssqq",start);
                map.put("skssqz",end);
                return map;
            }
        }
        // An empty map tells callers to lock the flag or leave it false.
        return new HashMap<>();
    }
}
