/*
 * Embeds a declaration page for one record of "tcvat_nsrxx" in the "flexcontent" container and
 * switches it between read and edit modes. On new data the record id "sbbid" from the custom
 * params drives a query whose org, bill number, tax authority and declare date are copied into the
 * model, the page cache and the custom params. Toolbar clicks refresh the page, cancel edits
 * (asking first when the child page has recorded changed cells) or save. Save finds a plugin on
 * the child view whose name ends with "TaxDeclarePlugin" and calls its saveClick by reflection
 * inside a new transaction. The child's page id is cached under "declarepageid", so cancel and
 * save depend on showInnerTbPage having run first.
 */
package kd.taxc.tcret.formplugin.pbtdeclare;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.mq.datasynchronize.DataSynchronizeMQSender;
import kd.taxc.bdtaxr.common.mq.datasynchronize.SynchronizeParam;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TcretDeclareImportEditPlugin extends AbstractFormPlugin{
    private static final Log LOGGER = LogFactory.getLog(PbtDeclareHomePlugin.class);
    private static final String DECLARE_DATE = "declaredate";
    private static final String BILLNO = "billno";
    private static final String TAXAUTHORITY = "taxauthority";

    @Override
    public void registerListener(EventObject e) {
        // The toolbar "toolbarapdeclare" carries the item keys that itemClick switches on.
        addItemClickListeners("toolbarapdeclare");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        // The page cache holds only strings, so the id is stored as text; save and showInnerTbPage
        // later turn it back into a long with Long.parseLong.
        getPageCache().put("sbbid", String.valueOf(customParams.get("sbbid")));
        //1,先加载父界面传过来的参数
        loadFromHyperLinkClick(customParams);
    }

    /**
     * 从超链接加载参数
     *
     * @param customParams
     */
    private void loadFromHyperLinkClick(Map<String, Object> customParams) {
        // The id may arrive as text or as a number. Text is parsed to a Long so the filter
        // compares it with the numeric id field. Any other type is passed to the filter unchanged.
        Object sbbid = customParams.get("sbbid");
        if (sbbid instanceof String) {
            sbbid = Long.parseLong(String.valueOf(sbbid));
        }
        DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "org, billno,taxauthority, declaredate", new QFilter[]{new QFilter("id", "=", sbbid)});

        String billno = nsrxx.getString(BILLNO);
        getModel().setValue(BILLNO, billno);
        getPageCache().put(BILLNO, billno);
        String orgid = nsrxx.getString("org");
        getModel().setValue("org", orgid);
        getPageCache().put("org", orgid);
        // The same customParams map is later handed to the embedded page in showInnerTbPage, so
        // writing the org here makes it visible there.
        customParams.put("org", orgid);

        String taxOfficeId = nsrxx.getString("taxauthority");
        getModel().setValue(TAXAUTHORITY, taxOfficeId);
        getPageCache().put(TAXAUTHORITY, taxOfficeId);
        customParams.put(TAXAUTHORITY, taxOfficeId);

        Date declaremonth = nsrxx.getDate(DECLARE_DATE);
        getModel().setValue(DECLARE_DATE, declaremonth);
        // The date is cached as "yyyy-MM-dd" text. That text, not the Date object, is also what
        // goes into the custom params for the embedded page.
        getPageCache().put(DECLARE_DATE,DateUtils.format(declaremonth,"yyyy-MM-dd"));
        customParams.put(DECLARE_DATE, getPageCache().get(DECLARE_DATE));

        // When the org check returns true, the edit, cancel, save and refresh buttons are hidden
        // and no embedded page is opened. Otherwise the page opens read-only.
        if (OrgCheckUtil.check(this.getView(), orgid, "tcret", null)){
            getView().setVisible(Boolean.FALSE,new String[]{"bar_edit","bar_cancel","bar_save","bar_refresh"});
        }else {
            showInnerTbPage(false);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "bar_refresh":
                showInnerTbPage(false);
                break;
            case "bar_cancel":
                // The child view is found through the page id cached by the last showInnerTbPage
                // call.
                IFormView childPage = this.getView().getView(getPageCache().get("declarepageid"));
                IPageCache childPageCache = childPage.getPageCache();
                Map updateMap = (Map) TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
                // A change counts only when the child cache holds a non-empty "updata_cellid" map.
                // A missing map or an empty one skips the prompt.
                boolean dataChanged = updateMap != null && updateMap.size() > 0;
                if (dataChanged) {
                    // The callback id "bar_cancel" routes the user's answer to confirmCallBack.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_cancel", this);
                    Map<Integer, String> btnNameMaps = new HashMap<>();
                    // Cancel is captioned as going back to editing and Yes as leaving it; only Yes
                    // discards the changes.
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑","TcretDeclareImportEditPlugin_1", "taxc-tcret", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("退出编辑","TcretDeclareImportEditPlugin_2", "taxc-tcret", new Object[0]));
                    MessageBoxOptions options = MessageBoxOptions.OKCancel;
                    this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n" +
                            "若不保存，将丢失这些更改。","TcretDeclareImportEditPlugin_3", "taxc-tcret", new Object[0]), "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
                } else {
                    showInnerTbPage(false);
                }
                break;
            case "bar_save":
                //提示 数据保存中，请稍等（3S）
                LocaleString saveMsg = new LocaleString(ResManager.loadKDString("数据保存中，请稍等（3S）","TcretDeclareImportEditPlugin_4", "taxc-tcret", new Object[0]));
                // The loading mask lasts 3000 ms, and the UI thread is then blocked for the same
                // 3000 ms before save runs.
                getView().showLoading(saveMsg,3000);
                try {
                    Thread.sleep(3000L);
                }catch (InterruptedException ex){
                    LOGGER.error(ex.getMessage());
                }
                this.save();
                // The page is reopened read-only after save whether or not saving succeeded,
                // because save reports failures only as notifications.
                showInnerTbPage(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Failed operations are ignored entirely.
        if(operationResult.isSuccess()) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            //开始编辑时，保存底稿监控表
            if ("edit".equals(operateKey)) {
                //保存待配置底稿监控表
                SourceOperateHelper.saveSourceTemporaryEntity("ccxws", getPageCache().get("sbbid"));
                // After a successful "edit", the temporary source entity is stored for this id
                // under "ccxws" before the page is reopened in edit mode.
                showInnerTbPage(true);
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // Any other answer leaves the user in edit mode with their changes intact.
        if ("bar_cancel".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            // Status is reset to VIEW and FormulaService.cancel receives this page's cache before
            // the read-only page is reshown.
            getPageCache().put("OperationStatus", OperationStatus.VIEW.name());

            FormulaService.cancel(this.getPageCache());
            //回到初始页面
            showInnerTbPage(false);
        }
    }

    /**
     * Saves the embedded page's data through the child's own declare plugin. It returns silently
     * when no id is cached.
     */
    public void save() {

        String sbbid = getPageCache().get("sbbid");
        if(EmptyCheckUtils.isEmpty(sbbid)){
            return;
        }
        DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx","billstatus",
                new QFilter[]{new QFilter("id","=",Long.parseLong(sbbid))});
        // Saving requires bill status "A". If no record matches the id, the check is passed and
        // saving continues.
        if(nsrxx != null && !"A".equals(nsrxx.getString("billstatus"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败，申报表已提交或者已审核","TcretDeclareImportEditPlugin_5", "taxc-tcret", new Object[0]));
            return;
        }

        String pageid = getPageCache().get("declarepageid");
        IFormView childView = this.getView().getView(pageid);
        FormViewPluginProxy pluginProxy = childView.getService(FormViewPluginProxy.class);
        IPageCache childPageCache = childView.getService(IPageCache.class);
        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();

        IFormPlugin taxDeclarePlugin = null;
        // Only the first plugin whose name ends with "TaxDeclarePlugin" is used. If none matches,
        // nothing is saved and no message is shown.
        for(IFormPlugin plugin:pluginList){
            String name = plugin.getPluginName();
            if(name.endsWith("TaxDeclarePlugin")){
                taxDeclarePlugin = plugin;
                break;
            }
        }
        if(taxDeclarePlugin != null){
            Class<?> pluginClass = taxDeclarePlugin.getClass();
            // Runs in a new transaction. Any exception from the lookup, the parsing or the invoke
            // marks it for rollback and shows a failure notice.
            try(TXHandle h = TX.requiresNew()){
                try {
                    // getMethod finds only public methods, so saveClick must be public and take
                    // exactly (IPageCache, DeclareRequestModel).
                    Method saveClick = pluginClass.getMethod("saveClick", IPageCache.class, DeclareRequestModel.class);
                    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                    // The request model is rebuilt from the JSON in the custom params, and its id
                    // is forced to the cached sbbid.
                    DeclareRequestModel declareRequestModel = SerializationUtils.fromJsonString((String) customParams.get("declareRequestData"), DeclareRequestModel.class);
                    declareRequestModel.setId(Long.parseLong(sbbid));
                    saveClick.invoke(taxDeclarePlugin,childPageCache,declareRequestModel);
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功","TcretDeclareImportEditPlugin_6", "taxc-tcret", new Object[0]));
                    // After the success notice, a synchronize message is sent carrying the record
                    // id, the "ccxws" type and the model's org.
                    DataSynchronizeMQSender.sendMessage(new SynchronizeParam(declareRequestModel.getId(),"ccxws", declareRequestModel.getOrgId()));
                } catch (Exception e) {
                    this.getView().showErrorNotification(ResManager.loadKDString("保存失败","TcretDeclareImportEditPlugin_7", "taxc-tcret", new Object[0]));
                    h.markRollback();
                }
            }
        }

    }
    /**
     * 跳转子界面
     *
     */
    private void showInnerTbPage(boolean isEdit) {
        // Edit mode shows save and cancel and hides edit and refresh. Read mode shows the reverse.
        if (isEdit) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save", "bar_cancel"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_edit", "bar_refresh"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_edit", "bar_refresh"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save", "bar_cancel"});
        }

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // Expects "declareRequestData" to hold serialized JSON. The model is updated and written
        // back, so later saves read the latest id and operation.
        DeclareRequestModel requestModel = SerializationUtils.fromJsonString((String) customParams.get("declareRequestData"), DeclareRequestModel.class);

        String sbbid = getPageCache().get("sbbid");
        requestModel.setId(Long.parseLong(sbbid));
        // The operation is "edit" when isEdit is true and "read" otherwise. Refresh is always
        // false here.
        requestModel.setOperation(isEdit?"edit":"read");
        requestModel.setRefresh(false);

        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        customParams.put("from","history");
        customParams.put("btn_visible", true);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(DeclarePageType.PBT_PAGE2.getEntity());
        if (isEdit) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("flexcontent");
        parameter.setCustomParams(customParams);
        // This final status assignment decides the mode: EDIT or VIEW.
        parameter.setStatus(isEdit ? OperationStatus.EDIT : OperationStatus.VIEW);
        this.getView().showForm(parameter);
        // The cached id is what itemClick's cancel branch and save use to reach the child view and
        // its plugins.
        String pageid = parameter.getPageId();
        getPageCache().put("declarepageid",pageid);
    }
}
