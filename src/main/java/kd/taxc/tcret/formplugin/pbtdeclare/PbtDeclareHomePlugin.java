/*
 * Runs a multi-step declaration home page: it resolves a tax organisation, tax office and
 * declaration month, opens the step page for the current step inside the content tab, and drives
 * moving between steps, saving, status operations and edit locking. The page cache is the shared
 * state between handlers. Keys such as sbbid, focuspage, declarepageid, OperationStatus, ywjsfa
 * and draft are written by one handler and read by another, so most actions first pass
 * isInvalidInput. Initialization starts in afterCreateNewData and ends in showInnerTbPage, which
 * every navigation also goes through. Dialog results return through confirmCallBack and
 * closedCallBack, keyed by callback or action id. Editing is guarded by a mutex taken in
 * beforeItemClick and released on save, cancel or page release.
 */
package kd.taxc.tcret.formplugin.pbtdeclare;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.serviceImpl.mutex.MutexServiceImpl;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.datasynchronize.DataSynchronizeMQSender;
import kd.taxc.bdtaxr.common.mq.datasynchronize.SynchronizeParam;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.declare.DeclareItemServiceHelper;
import kd.taxc.tcret.business.declare.TcretDeclareMainHelper;
import kd.taxc.tcret.business.draft.DraftDateService;
import kd.taxc.tcret.business.draft.DraftWriteBackService;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

/**
 * The platform calls the overridden hooks. Registration, initialize and afterCreateNewData run
 * first, and the change, click and callback handlers then work from the cache they filled.
 */
public class PbtDeclareHomePlugin extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(PbtDeclareHomePlugin.class);
    /**
     * Cache key of the step page currently in focus, as a number string such as "1" or "2".
     * isInvalidInput reports a missing value as a missing tax organisation.
     */
    protected static final String FOCUS_PAGE = "focuspage";
    private static final String STEP_1 = "step1";
    private static final String STEP_2 = "step2";
    private static final String STEP_3 = "step3";
    private static final String TOOL_BAR = "toolbarap";
    /**
     * Second toolbar whose item clicks go through the same itemClick and beforeItemClick handlers
     * as the main toolbar.
     */
    protected static String TOOL_BAR_DECLARE = "toolbarapdeclare";
    private static final String DECLARE_MONTH = "declaremonth";
    private static final String DECLARE_NUMBER = "declarenumber";
    /**
     * Change type sent to the declaration selector when a field change opens it. If that dialog
     * closes without a choice, closedCallBack clears sbbid and falls back to step 1.
     */
    private static final String CHANGE_TYPE_PROPERTY = "propertyChanged";
    /**
     * Change type for a toolbar or initial open of the selector. Closing the dialog without a
     * choice then leaves the current declaration in place.
     */
    private static final String CHANGE_TYPE_CLICK = "click";
    /**
     * Cache flag read by save to set the refresh option on the save request. showInnerTbPage sets
     * it to "true" for step 1, and for step 2 to whether the page is in EDIT; a successful save
     * removes it.
     */
    private static final String NEED_REFRESH = "need_refresh";
    private static final String ISXXWLQY = "isxxwlqy";

    private static final String DETAIL_DECLARE = "detaildeclare";

    private static final String BTN_YES = "Yes";


    protected static final String ORGID_KEY = "orgid";
    protected static final String TAXOFFICE = "taxoffice";

    /**
     * Step number of the first page. Also the status stored on a newly created declaration main
     * record.
     */
    private static final String PAGE_1 = "1";

    private static final String ID="id";

    protected static final String RECALC_KEY = "recalc";

    protected static final String READ_ONLY = "readonly";

    protected static final String CONTENT_TAB = "tabcontent";

    /**
     * Value cached under ywjsfa when every declared tax type supports a business tax scheme and
     * the page is in EDIT. Any other case caches an empty string.
     */
    protected static final String YWJSFA_ENBALE ="1";

    /**
     * 页面切换类
     */
    private Map<String, DeclarePageType> declarePageMap = new HashMap<>();

    /**
     * 按钮权限控制表,
     *  key 为 页面-页面状态
     *  value 为可见按钮集合
     */
    private Map<String,List<String>> btnMap=new HashMap<String,List<String>>(){
        {
            // Keys combine the focus page and the status name, for example "2-EDIT". Step 1 in
            // view offers edit, choose declaration and close; step 2 in view adds source, submit,
            // audit, unaudit and refresh.
            put("1-VIEW", Arrays.asList("bar_edit","bar_selectsbb","bar_close"));
            put("1-EDIT",Arrays.asList("bar_reset","bar_cancel","bar_close"));
            put("2-VIEW",Arrays.asList("bar_edit","bar_selectsbb","bar_viewsource","bar_submit","bar_audit","bar_unaudit","bar_refresh","bar_close"));
            put("2-EDIT",Arrays.asList("bar_save","bar_reset","bar_viewsource","bar_cancel","bar_close"));

        }
    };


    @Override
    public void registerListener(EventObject e) {
        // The step controls route to click(), and both toolbars route to itemClick and
        // beforeItemClick.
        this.addClickListeners(STEP_1, STEP_2, STEP_3);
        this.addItemClickListeners(TOOL_BAR, TOOL_BAR_DECLARE);
    }

    @Override
    public void initialize() {
        // Runs before afterCreateNewData, so the page map is ready when the first step page is
        // opened.
        declarePageMap = TaxStepsConstant.getPbt();
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        //页面参数校验
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A sbbid parameter means the page was opened for an existing declaration. It is cached
        // first so later handlers can rely on it.
        if(customParams.get("sbbid")!=null){
            getPageCache().put("sbbid", String.valueOf(customParams.get("sbbid")));
            loadFromHyperLinkClick(customParams);
        }else {
            loadFromMenuClick(customParams);
        }

    }

    /**
     * 从超链接进来时初始化
     * @param customParams 超链接传入的参数
     */
    private void loadFromHyperLinkClick(Map<String, Object> customParams){
        //初始化公司信息
        Object sbbid = customParams.get("sbbid");
        // The id may arrive as text or as a number. Text such as "123" is parsed to 123L so the
        // filter compares against the numeric id.
        if (sbbid instanceof String) {
            sbbid= Long.parseLong(String.valueOf(sbbid));
        }
        // Reads the organisation, bill number, tax authority and declaration date from the
        // tcvat_nsrxx header row with that id.
        DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx","org, billno,taxauthority, declaredate", new QFilter[]{new QFilter("id", "=", sbbid)});

        String billno= nsrxx.getString("billno");
        getModel().setValue(DECLARE_NUMBER, billno);
        getPageCache().put(DECLARE_NUMBER, billno);

        String orgid= nsrxx.getString("org");
        //失效逻辑校验
        getModel().setValue(ORGID_KEY,orgid);
        // The organisation is written to the model, the cache and the show parameters, so child
        // pages created later receive the same id.
        getPageCache().put(ORGID_KEY,orgid);customParams.put(ORGID_KEY,orgid);

        // The zero-declaration parameter chooses which validity check applies. When the check
        // reports true, the page stays on step 1 with status "0" and view buttons, and returns
        // before the tax office and month are cached, so isInvalidInput then blocks later actions.
        boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret","zerodeclare",Long.parseLong(orgid));
        boolean hasLicense = false;
        if(zeroDeclare){
            boolean isefffective = OrgCheckUtil.zeroDeclareCheck(getView(),orgid,"tcret",null);
            if(isefffective){
                PbtDeclareUtil.lightenForStatus(declarePageMap,"1","0",getView(),getPageCache());
                PbtDeclareUtil.setBtnVisible(getView(),btnMap,"1",OperationStatus.VIEW);
                return;
            }
            // The licence is checked only on the zero-declaration branch; the other branch leaves
            // hasLicense false.
            hasLicense = LicenseCheckServiceHelper.check(orgid,null,"tcret");
        }else {

            boolean isefffective = OrgCheckUtil.check(getView(),orgid,"tcret",null );
            if(isefffective){
                PbtDeclareUtil.lightenForStatus(declarePageMap,"1","0",getView(),getPageCache());
                PbtDeclareUtil.setBtnVisible(getView(),btnMap,"1",OperationStatus.VIEW);
                return;
            }
        }
        getPageCache().put("zerodeclare",zeroDeclare?"true":"false");
        getPageCache().put("haslicense",hasLicense?"false":"true");
        String taxOfficeId = nsrxx.getString("taxauthority");
        getModel().setValue(TAXOFFICE, taxOfficeId);
        getPageCache().put(TAXOFFICE, taxOfficeId);
        customParams.put(TAXOFFICE, taxOfficeId);

        Date declaremonth= nsrxx.getDate("declaredate");

        getModel().setValue(DECLARE_MONTH,declaremonth);
        // The month is cached as a yyyy-MM-dd string, for example "2021-07-01". isInvalidInput and
        // the declaration queries read this text form.
        getPageCache().put(DECLARE_MONTH, DateUtils.format(declaremonth, "yyyy-MM-dd"));
        customParams.put(DECLARE_MONTH, getPageCache().get(DECLARE_MONTH));
        // No OperationStatus is written on this path, so unless one is already cached,
        // showInnerTbPage opens step 1 in VIEW.
        showInnerTbPage(PAGE_1,orgid);

    }


    /**
     * 从菜单点击进来时的初始化
     * @param customParams 传入的参数
     */
    private void loadFromMenuClick(Map<String, Object> customParams){
        //初始化申报年月
        String declaredate = (String) customParams.get(DECLARE_MONTH);
        // A passed month string is parsed. Otherwise the current date is used, and the formatted
        // value left in the cache by initDeclareMonth is copied back into the show parameters.
        if (declaredate != null) {
            PbtDeclareUtil.initDeclareMonth(DateUtils.stringToDate(declaredate), this.getModel(), getPageCache());
        } else {
            PbtDeclareUtil.initDeclareMonth(new Date(), this.getModel(), getPageCache());
            customParams.put(DECLARE_MONTH, getPageCache().get(DECLARE_MONTH));
        }
        //初始化公司信息
        String orgid = (null != customParams.get(ORGID_KEY)) ? String.valueOf(customParams.get(ORGID_KEY)) : PbtDeclareUtil.getOrgId(this.getView());
        if (null  == orgid) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础资料进行配置或联系管理员。","PbtDeclareHomePlugin_14", "taxc-tcret", new Object[0]));
            return;
        }
        //失效逻辑校验
        boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret","zerodeclare",Long.parseLong(orgid));
        boolean hasLicense = false;
        if(zeroDeclare){
            boolean isefffective = OrgCheckUtil.zeroDeclareCheck(getView(),orgid,"tcret",null);
            if(isefffective){
                PbtDeclareUtil.lightenForStatus(declarePageMap,"1","0",getView(),getPageCache());
                PbtDeclareUtil.setBtnVisible(getView(),btnMap,"1",OperationStatus.VIEW);
                return;
            }
            hasLicense = LicenseCheckServiceHelper.check(orgid,null,"tcret");
        }else {

            boolean isefffective = OrgCheckUtil.check(getView(),orgid,"tcret",null );
            if(isefffective){
                PbtDeclareUtil.lightenForStatus(declarePageMap,"1","0",getView(),getPageCache());
                PbtDeclareUtil.setBtnVisible(getView(),btnMap,"1",OperationStatus.VIEW);
                return;
            }
        }
        // zerodeclare is mirrored into the show parameters as well as the cache, so child pages
        // can read it.
        getPageCache().put("zerodeclare",zeroDeclare?"true":"false");customParams.put("zerodeclare",zeroDeclare?"true":"false");
        getPageCache().put("haslicense",hasLicense?"false":"true");customParams.put("haslicense",hasLicense?"false":"true");

        getModel().setValue(ORGID_KEY,orgid);
        getPageCache().put(ORGID_KEY,orgid);customParams.put(ORGID_KEY,orgid);
        //初始化税务机关
        String taxOfficeId = customParams.get(TAXOFFICE) != null ? (String) customParams.get(TAXOFFICE) : PbtDeclareUtil.queryTaxOffice(orgid);
        getModel().setValue(TAXOFFICE, taxOfficeId);
        getPageCache().put(TAXOFFICE, taxOfficeId);customParams.put(TAXOFFICE, taxOfficeId);
        //初始化申报表ID及申报表本期税款所属期
        String declaremonth = getPageCache().get(DECLARE_MONTH);
        String taxoffice =getPageCache().get(TAXOFFICE);
        // Existing declaration ids returned by queryYhsSbbIds for this organisation, office and
        // month. An empty result is what allows automatic creation below.
        List<Long> sbbIds = TcretDeclareMainHelper.queryYhsSbbIds(orgid, taxoffice, declaremonth);
        String generatefrom=(String)customParams.get("generatefrom");
        // When the caller passed generatefrom and nothing exists yet, a new declaration is created
        // at once and opened in EDIT. Otherwise step 1 is shown and the selector dialog opens so
        // the user can pick or create one.
        if(EmptyCheckUtils.isNotEmpty(generatefrom) && EmptyCheckUtils.isEmpty(sbbIds)) {
        	// 获取纳税申报表项目
            DynamicObjectCollection resultCollection = DeclareItemServiceHelper.queryList(customParams);
            // Only items whose taxtype is yhsaq or yhsac are passed to the new main record.
            List<DynamicObject> yhsItems = resultCollection.stream()
                .filter(d->"yhsaq".equals(d.getString("taxtype")) || "yhsac".equals(d.getString("taxtype")))
                .collect(Collectors.toList());

            DynamicObject dynamicObject=PbtDeclareUtil.createTcretDeclareMain(declaremonth, taxoffice, yhsItems, getPageCache().get(ORGID_KEY),PbtDeclareHomePlugin.PAGE_1);
            //填写申报表单状态
            String sbbid = dynamicObject.getString("sbbid");
            getPageCache().put("sbbid", sbbid);
            getPageCache().put("status", PbtDeclareHomePlugin.PAGE_1);
            getModel().setValue(DECLARE_NUMBER, dynamicObject.getString("billno"));
            getPageCache().put(DECLARE_NUMBER, dynamicObject.getString("billno"));
            // EDIT makes showInnerTbPage open the new declaration editable, and the child page map
            // lookup uses the edit entity.
            getPageCache().put("OperationStatus", OperationStatus.EDIT.name());
            showInnerTbPage(PbtDeclareHomePlugin.PAGE_1,getPageCache().get(ORGID_KEY));
        } else {
        	showInnerTbPage(PAGE_1,orgid);
            // Opened with the click type, so closing the dialog without a choice keeps whatever
            // step 1 already shows.
            this.selectSbb(CHANGE_TYPE_CLICK);
        }
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is examined. Every change resets the cached
        // status to "1", which limits click() to step 1 until the step is reached again.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        if(null==changeData){return;}
        Object newValue = changeData.getNewValue();
        getPageCache().put("status", "1");
        switch (name) {
            case "orgid":
                //获取变更前 变更后的值,用于判断与退回 
                DynamicObject newOrg = (DynamicObject)changeData.getNewValue();
               // Clearing the organisation clears the cached id and stops. isInvalidInput then
               // blocks toolbar actions until a new one is chosen.
               if(null== newOrg){getPageCache().put(ORGID_KEY, null);return;}
                String neworgid = newOrg.getString("id");
                String appid = getView().getFormShowParameter().getAppId();
                boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret","zerodeclare",Long.parseLong(neworgid));
                boolean hasLicense = false;
                if(zeroDeclare){
                    boolean isefffective = OrgCheckUtil.zeroDeclareCheck(getView(),neworgid,"tcret",null );
                    // When the new organisation fails the check, the model is set back to the
                    // cached organisation if there is one. If no organisation was cached, the
                    // rejected value stays in the model while the cache stays empty.
                    if(isefffective){
                        if (null== getPageCache().get(ORGID_KEY)) {return;}
                        getModel().setValue(ORGID_KEY,getPageCache().get(ORGID_KEY));return;
                    }
                    // The selectSbb flag marks a real organisation change. The selector is
                    // reopened below only when the organisation actually differs from the cached
                    // one.
                    if(!neworgid.equals(getPageCache().get(ORGID_KEY))){
                        getPageCache().put("selectSbb","true");
                    }
                    getPageCache().put(ORGID_KEY,neworgid);
                    hasLicense = LicenseCheckServiceHelper.check(neworgid,null,"tcret");
                }else {

                    // The non-zero branch checks against the form's app id, where the
                    // zero-declaration branch uses "tcret".
                    boolean isefffective = OrgCheckUtil.check(getView(),neworgid,appid,null );
                    if(isefffective){
                        if (null== getPageCache().get(ORGID_KEY)) {return;}
                        getModel().setValue(ORGID_KEY,getPageCache().get(ORGID_KEY));
                        return;
                    }
                    if(!neworgid.equals(getPageCache().get(ORGID_KEY))){
                        getPageCache().put("selectSbb","true");
                    }
                    getPageCache().put(ORGID_KEY,neworgid);
                }
                getPageCache().put("zerodeclare",zeroDeclare?"true":"false");
                getPageCache().put("haslicense",hasLicense?"false":"true");

                //当税务机关相同的时候才需要刷新申报记录，否则会通过setvalue来触发
                String newTaxOffice = PbtDeclareUtil.queryTaxOffice(neworgid);
                String oldTaxOffice = getPageCache().get(TAXOFFICE);
                if (newTaxOffice.equals(oldTaxOffice) && getPageCache().get("selectSbb") != null) {
                    getPageCache().remove("selectSbb");
                    this.selectSbb(CHANGE_TYPE_PROPERTY);
                    break;
                } else {
                    getModel().setValue(TAXOFFICE, newTaxOffice);
                }
                break;
            case DECLARE_MONTH:
                if (null == newValue) {
                    PbtDeclareUtil.initDeclareMonth(new Date(), this.getModel(), getPageCache());
                } else {
                   // Dates before 2021-06-01 are rejected by comparing yyyy-MM-dd strings, which
                   // sort in date order; "2021-05-31" sorts before "2021-06-01". On rejection the
                   // model is reset to the cached month.
                   if(DateUtils.format((Date) this.getModel().getValue(DECLARE_MONTH), "yyyy-MM-dd").compareTo("2021-06-01") < 0){
                        getView().showErrorNotification(ResManager.loadKDString("财产和行为税纳税申报从2021年6月1日开始执行。","PbtDeclareHomePlugin_13", "taxc-tcret", new Object[0]));
                        getModel().setValue(DECLARE_MONTH, getPageCache().get(DECLARE_MONTH));
                    }else {
                        // An accepted month replaces the cached string and parameters before the
                        // selector opens, so the selector queries with the new period.
                        getPageCache().put(DECLARE_MONTH, DateUtils.format((Date) this.getModel().getValue(DECLARE_MONTH), "yyyy-MM-dd"));
                        customParams.put(DECLARE_MONTH, getPageCache().get(DECLARE_MONTH));
                        this.selectSbb(CHANGE_TYPE_PROPERTY);
                    }

                }
                break;
            case TAXOFFICE:
                // An empty office clears the cached id. isInvalidInput then reports the missing
                // tax office on the next action.
                if (null == newValue) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务机关","PbtDeclareHomePlugin_9", "taxc-tcret", new Object[0]));
                    getPageCache().put(TAXOFFICE, null);
                } else {
                    // The cache keeps the office id as text taken from the selected record,
                    // matching what isInvalidInput and the queries expect.
                    DynamicObject taxoffice = (DynamicObject) this.getModel().getValue(TAXOFFICE);
                    getPageCache().put(TAXOFFICE, taxoffice.getString("id"));
                    customParams.put(TAXOFFICE, taxoffice.getString("id"));
                    this.selectSbb(CHANGE_TYPE_PROPERTY);

                }
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        //校验组织税务机关日期是否合法
        if (this.isInvalidInput()) {
            return;
        }
        String key = evt.getItemKey();
        if(!"bar_selectsbb".equals(key)&& StringUtil.isBlank(getPageCache().get("sbbid"))){
            getView().showTipNotification(ResManager.loadKDString("请选择申报表。","PbtDeclareHomePlugin_15", "taxc-tcret", new Object[0]));
            return;
        }

        // Moving on and saving additionally require the organisation to be an active tax main
        // record, as reported by TaxcMainDataServiceHelper.
        if(Objects.equals("next",key) ||Objects.equals("bar_save",key)){
            DynamicObject org  = (DynamicObject) getModel().getValue("orgid");
            if(org!=null) {
                if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "PbtDeclareHomePlugin_30", "taxc-tcret", new Object[0]));
                    return;
                }
            }
        }

        switch (key) {
            case "bar_reset":
                //重新计算前弹框提示是否进行计算
                this.recale();
                break;            
            case "next":
            case "forward":
               this.lastOrNextStep(key);
                break;
            case "bar_refresh":
                // Refresh rebuilds the page for the current step from the cached state.
                this.showInnerTbPage(getPageCache().get(FOCUS_PAGE), getPageCache().get(ORGID_KEY));
                break;
            case "bar_cancel":
                String focuspage=getPageCache().get("focuspage");
                IFormView childPage = this.getView().getView(getPageCache().get("declarepageid"));
                boolean dataChanged;
                // Step 1 detects edits through the child model's changed flag. Other steps treat a
                // non-empty updata_cellid map in the child cache as unsaved edits.
                if ("1".equals(focuspage)) {
                    dataChanged = childPage.getModel().getDataChanged();
                } else {
                    IPageCache childPageCache = childPage.getPageCache();
                    Map updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
                    dataChanged = updateMap != null && updateMap.size() > 0;
                }
                // With unsaved edits, a confirm dialog under callback id bar_cancel defers the
                // exit to confirmCallBack. Without edits the page returns to VIEW at once, showing
                // the current step only if a saved tcret_declare_main row exists for sbbid and
                // step 1 otherwise.
                if (dataChanged) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_cancel", this);
                    Map<Integer,String> btnNameMaps=new HashMap<>();
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(),ResManager.loadKDString("返回编辑","PbtDeclareHomePlugin_16", "taxc-tcret", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("退出编辑","PbtDeclareHomePlugin_17", "taxc-tcret", new Object[0]));
                    MessageBoxOptions options = MessageBoxOptions.OKCancel;
                    this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。","PbtDeclareHomePlugin_18", "taxc-tcret", new Object[0]), "", options, ConfirmTypes.Save, confirmCallBacks,btnNameMaps);
                } else {
                    this.getPageCache().put("OperationStatus", OperationStatus.VIEW.name());//生命周期为浏览态
                    FormulaService.cancel(getPageCache());
                    long sbbid = Long.parseLong(getPageCache().get("sbbid"));
                    boolean exists = QueryServiceHelper.exists("tcret_declare_main", new QFilter[]{new QFilter("sbbid", "=", sbbid)});
                    this.showInnerTbPage(exists?focuspage:"1", getPageCache().get(ORGID_KEY));
                }
                break;
            case "bar_selectsbb":
                this.selectSbb(CHANGE_TYPE_CLICK);
                break;
            case "bar_viewsource":
                this.viewSource();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the print form as a modal over this page, passing the ccxws template id and the
     * current declaration id. It runs after the print operation completes.
     */
    private void print() {
        Map<String, Object> params = new HashMap<>();
        FormShowParameter showParameter = new FormShowParameter();
        // 参数组装
        params.put("templateId", TemplateUtils.getTemplateIdByType("ccxws"));
        params.put("sbbid", getPageCache().get("sbbid"));
        showParameter.setFormId("bdtaxr_declare_print");
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(params);
        this.getView().showForm(showParameter);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        //校验组织税务机关日期是否合法
        if (this.isInvalidInput()) {
            // Cancelling here means no form operation reaches afterDoOperation unless the
            // organisation, office and month are cached.
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Dispatches on the operation key after the platform has executed it. Keys not listed are
        // ignored.
        String key = afterDoOperationEventArgs.getOperateKey();
        switch(key){
            case "save":
                //保存之前增加前端提示，保存成功之后提醒用户可以进行其他操作
                LocaleString saveMsg = new LocaleString(ResManager.loadKDString("数据保存中，请稍等（3S）","PbtDeclareHomePlugin_3", "taxc-tcret", new Object[0]));
                this.getView().showLoading(saveMsg, 3000);
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException ex) {
                    LOGGER.error(ex.getMessage());
                }
                //保存功能实现
                this.save();
                break;
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                // The four status operations share submit, which re-runs the same key against the
                // query report entity.
                this.submit(key);
                break;
		    case "print":
			    this.print();
			    break;
            case "edit":
                // A record of the edit is written first. Without a declaration id nothing else
                // happens. Otherwise source data is copied into the temporary entity before the
                // status turns EDIT and the current step reloads.
                String operateName = ResManager.loadKDString("编辑","PbtDeclareHomePlugin_33", "taxc-tcret", new Object[0]);
                String operateDescription = String.format(ResManager.loadKDString("编号为%s的申报表,编辑成功"
                                ,"PbtDeclareHomePlugin_29"
                                ,"taxc-tcret", new Object[0]),this.getModel().getValue(DECLARE_NUMBER));
                OperatorDialogUtils.operateDialog("ccxws","tcret_pbt_declare_home",operateName,operateDescription);
                if(StringUtil.isBlank(getPageCache().get("sbbid"))) {
                	return;
                }
                SourceOperateHelper.saveSourceTemporaryEntity("ccxws", getPageCache().get("sbbid"));
                //编辑成功后设置为编辑状态
                this.getPageCache().put("OperationStatus", OperationStatus.EDIT.name());
                this.showInnerTbPage(getPageCache().get("focuspage"),getPageCache().get("orgid"));
                break;
            default:
                break;
        }
    }

    /**
     * 查看来源
     */
    private void viewSource() {
        // taxlimit is cached by showInnerTbPage on step 2. Only the "single" value adds the month
        // from the model to the source page parameters.
        String taxlimit = getPageCache().get("taxlimit");
        Map<String,Object> customParams = new HashMap<>();
        customParams.put(ORGID_KEY,getPageCache().get(ORGID_KEY));
        customParams.put("taxauthority",getPageCache().get(TAXOFFICE));
        String statusStr = getPageCache().get("OperationStatus");
        OperationStatus operationStatus = statusStr == null ? OperationStatus.VIEW : OperationStatus.valueOf(statusStr);
        String sbbid = getPageCache().get("sbbid");
        // An empty declaration id is sent as 0L rather than left out.
        customParams.put("sbbid",EmptyCheckUtils.isEmpty(sbbid)?0L:Long.parseLong(sbbid));
        customParams.put("btn_visible",true);
        customParams.put("ywjsfa",getPageCache().get("ywjsfa"));
        customParams.put("draft",getPageCache().get("draft"));
        if("single".equals(taxlimit)){
            customParams.put(DECLARE_MONTH, this.getModel().getValue(DECLARE_MONTH));

        }
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        // The source page opens as a 960 by 580 modal in the cached status, defaulting to VIEW.
        PageShowCommon.showForm(operationStatus,ShowType.Modal,styleCss,"tcret_pbt_taxdata_tab",this.getView(),customParams,this);

    }

    /**
     * 跳转申报表选择页面
     * @param changetype 改变类型
     */
    private void selectSbb(String changetype) {
        // Offers every declaration id from querySbbIds for the cached organisation, office and
        // month, and passes the change type through. closedCallBack handles the result under the
        // action id tcret_pbt_selectsbb.
        if (this.isInvalidInput()) {
            return;
        }
        Map<String, Object> customParams = new HashMap<>();
        IPageCache pageCache = this.getPageCache();
        String declaremonth = pageCache.get(DECLARE_MONTH);
        String orgid = pageCache.get(ORGID_KEY);
        String taxoffice = pageCache.get(TAXOFFICE);
        List<Long> sbbids = TcretDeclareMainHelper.querySbbIds(orgid, taxoffice, declaremonth);
        customParams.put("sbbids", sbbids);
        customParams.put("changetype", changetype);
        PageShowCommon.showForm(ShowType.Modal,"tcret_pbt_selectsbb",this.getView(),customParams,this);
    }

    @Override
    public void click(EventObject evt) {
        // Step controls are named step1 to step3; the prefix is stripped to get the number. A step
        // opens only when the cached status, "0" if absent, is at least that number. For example,
        // with status "2" a click on step3 is ignored and step1 is shown.
        String key = ((Control)evt.getSource()).getKey();
        String orgId = this.getPageCache().get(ORGID_KEY);
        String status = null == this.getPageCache().get("status") ? "0" : this.getPageCache().get("status");
        if (this.isInvalidInput()) {
            return;
        }
        if (key.startsWith("step")) {
            String step = key.replace("step", "");
            String focuspage = this.getPageCache().get(FOCUS_PAGE);
            if(step.equals(focuspage)){
                return;
            }
            if (Integer.parseInt(status) >= Integer.parseInt(step)) {
                this.showInnerTbPage(step, orgId);
            }
        }
    }

    /**
     * 点击上一步或下一步操作
     * @param step 下一步或上一步
     */
    private void lastOrNextStep(String step) {
        // Moving forward validates the items, runs formulas and checks draft data before
        // switching. Moving back only lowers the page number.
        if (this.isInvalidInput()) {
            return;
        }
        String focusPage = this.getPageCache().get(FOCUS_PAGE);
        String orgId = this.getPageCache().get(ORGID_KEY);
        String taxOffice = this.getPageCache().get(TAXOFFICE);
        String sbbId = this.getPageCache().get("sbbid");
        String isxxwlqy = "";
        String declaremonth = this.getPageCache().get(DECLARE_MONTH);
        String newFocusPage;
        if ("next".equals(step)) {
            // Leaving step 1 copies the small-profit and detail flags from the child model into
            // the cache, so later steps and createCustomParams see them. A period earlier than the
            // enterprise registration time stops the move.
            if(focusPage.equals("1")){
                //读取第一页的小型微利企业及明细申报标识
                IDataModel model = this.getView().getView(this.getPageCache().get("declarepageid")).getModel();
                isxxwlqy= (String) model.getValue(ISXXWLQY);
                this.getPageCache().put(ISXXWLQY, isxxwlqy);
                this.getPageCache().put(DETAIL_DECLARE, (String) model.getValue(DETAIL_DECLARE));
                if(!PbtDeclareUtil.verifyRegistertime(orgId,declaremonth)){
                    getView().showErrorNotification(ResManager.loadKDString("当前确认申报的所属税期不得早于企业登记时间","PbtDeclareHomePlugin_24", "taxc-tcret", new Object[0]));
                    return;
                }
            }
            // The next page is the current one plus one, for example "1" becomes "2".
            newFocusPage =String.valueOf(Integer.parseInt(focusPage) + 1);
            IDataModel model = this.getView().getView(this.getPageCache().get("declarepageid")).getModel();
            DynamicObjectCollection declareItemCollection  = model.getEntryEntity("entryentity");
            // The child page's entryentity holds the declaration items; with none there is nothing
            // to declare and the step does not change.
            if (0 == (declareItemCollection.size())) {
                getView().showErrorNotification(ResManager.loadKDString("本期无申报事项","PbtDeclareHomePlugin_0", "taxc-tcret", new Object[0]));
                return;
            }
            // The tax types of the items are split into those that support a business tax scheme,
            // cached as JSON for the confirm path, and those the organisation cannot use one for.
            List<String> taxTypeList = DraftDateService.getTaxTypesByDeclareItemCollection(declareItemCollection);
            //获取可以支持业务计税方案的业务集合
            List<String> draftTaxTypeList = DraftDateService.getDraftTaxTypes(taxTypeList);
            getPageCache().put("draftTaxTypeList", SerializationUtils.toJsonString(draftTaxTypeList));
            //获取本次申报不支持业务计税方案的业务项目 noYwjsfaList
            List<String> noYwjsfaList = DraftDateService.getNoYwjsfaList(Long.parseLong(orgId),taxTypeList);
            String status = this.getPageCache().get("OperationStatus");
            if (StringUtil.isBlank(status)){
                status = OperationStatus.VIEW.name();
            }
            String ywjsfa = "";
            //保存至缓存是否支持业务计税方案也即启用业务计税方案按钮
            if (CollectionUtils.isEmpty(noYwjsfaList) && OperationStatus.EDIT.name().equals(status)){
                ywjsfa = YWJSFA_ENBALE;
            }
            this.getPageCache().put("ywjsfa", ywjsfa);
            // 全部不支持或非编辑态时不校验，部分不支持时提示业务计税方案不一致
            if(!CollectionUtils.isEmpty(noYwjsfaList)
                    && noYwjsfaList.size() == taxTypeList.size()
            || !OperationStatus.EDIT.name().equals(status)){
                noYwjsfaList = new ArrayList<>(0);
            }
            // A false result may also mean a confirm dialog was opened. The move then continues in
            // confirmCallBack under the ISXXWLQY id.
            if(!checkBeforeNextStep(orgId,taxOffice, declaremonth, newFocusPage, noYwjsfaList, declareItemCollection, isxxwlqy)){
                return;
            }
            // Formulas run before the draft check and the page switch, and only take effect in
            // EDIT.
            runEngine(focusPage, orgId);
            if(YWJSFA_ENBALE.equals(ywjsfa)){
                try{
                    // Draft records are loaded only for supported types. A failed check shows its
                    // message and keeps the current page. Any exception in this block is rethrown
                    // as a KDBizException.
                    Map<String, DynamicObject[]> draftDynamicObjectMap = DraftDateService.getDraftDynamicObjectMap(Long.parseLong(orgId),
                            Long.parseLong(taxOffice),
                            DateUtils.stringToDate(declaremonth),draftTaxTypeList);
                    BaseResult checkDraftData = DraftDateService.checkDraftData(orgId,taxOffice, declaremonth, sbbId,draftDynamicObjectMap,isxxwlqy,draftTaxTypeList);
                    if(!(Boolean) checkDraftData.getData()){
                        this.getView().showErrorNotification(checkDraftData.getMessage());
                        return;
                    }
                    setYwjsfaDraftCache(ywjsfa, draftDynamicObjectMap);
                } catch (Exception e){
                    throw new KDBizException("System Error:" + e);
                }
            }
        } else {
            newFocusPage =String.valueOf(Integer.parseInt(focusPage) - 1);
        }
        showInnerTbPage(newFocusPage,orgId);
    }

    /**
     * 缓存业务计税方案存储地址
     * 构造支持业务计税方案的缓存数据 Map<taxtype,id1,id2...>，存在缓存
     * @param ywjsfa 是否启用业务计税方案
     * @param draftDynamicObjectMap draftDynamicObjectMap
     */
    private void setYwjsfaDraftCache(String ywjsfa, Map<String, DynamicObject[]> draftDynamicObjectMap) {
        // Builds a map from tax type to comma-joined draft ids and caches it as JSON under draft.
        // For example, two records with ids 11 and 12 give "11,12", and a null or empty array
        // gives "". viewSource and the write-back after save read this value.
        this.getPageCache().put("ywjsfa", ywjsfa);
                //保存至缓存是否支持业务计税方案也即启用业务计税方案按钮
        if(YWJSFA_ENBALE.equals(ywjsfa)){
                // 有，再看各个事项是哪些可以选的
            Map<String, String> draftMap = new HashMap<>(16);
            for (Map.Entry<String, DynamicObject[]> entry : draftDynamicObjectMap.entrySet()) {
                DynamicObject[] values = entry.getValue();
                List<String> ids = new ArrayList<>(16);
                if (values != null && values.length > 0){
                    for (DynamicObject obj : values) {
                        ids.add(obj.getString(ID));
                    }
                }
                draftMap.put(entry.getKey(), Joiner.on(",").join(ids));
            }
            // 缓存业务计税方案存储地址
            this.getPageCache().put("draft", SerializationUtils.toJsonString(draftMap));
        }
    }

    /**
     * 执行公式
     * @param focusPage 当前页面
     * @param orgId 组织id
     */
    private void runEngine(String focusPage,String orgId) {
        // Formulas run only in EDIT, over the child page's item entries, with the shared
        // parameters plus the declaration number.
        String status = this.getPageCache().get("OperationStatus");
        OperationStatus operationStatus = OperationStatus.valueOf(StringUtil.isNotBlank(status)?status:"VIEW");
        if(operationStatus == OperationStatus.EDIT){
            Map<String,Object> customParams = this.createCustomParams(focusPage,orgId);
            customParams.put(DECLARE_NUMBER, this.getPageCache().get(DECLARE_NUMBER));
            String pageid = this.getPageCache().get("declarepageid");
            IDataModel model = this.getView().getView(pageid).getModel();
            PbtDeclareUtil.runEngine(model.getEntryEntity("entryentity"),customParams);
        }

    }

    /**
     * 检查当前的组织，税务机关，所属期是否合法
     * @return 不合法时返回true
     */
    private boolean isInvalidInput() {
        // Checks run in order: focus page and organisation, then tax office (null or "0"), then
        // month. Only the first failure is shown, and true tells the caller to stop. A missing
        // focus page is reported as a missing organisation.
        String focusPage = this.getPageCache().get(FOCUS_PAGE);
        String orgId = this.getPageCache().get(ORGID_KEY);
        if (focusPage == null || orgId == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织","PbtDeclareHomePlugin_4", "taxc-tcret", new Object[0]));
            return true;
        } else {
            String taxoffice = this.getPageCache().get(TAXOFFICE);
            if ("0".equals(taxoffice) || null == taxoffice) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务机关","PbtDeclareHomePlugin_9", "taxc-tcret", new Object[0]));
                return true;
            } else {
                String declareMonth = this.getPageCache().get(DECLARE_MONTH);
                if (null == declareMonth) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择申报日期","PbtDeclareHomePlugin_10", "taxc-tcret", new Object[0]));
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * 重新计算处理逻辑
     */
    public void recale() {
        // Asks before recalculating. Confirmation arrives in confirmCallBack under the recalc id.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("recalc", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消","PbtDeclareHomePlugin_5", "taxc-tcret", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认","PbtDeclareHomePlugin_6", "taxc-tcret", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg=ResManager.loadKDString("重新计算将导致原有纳税申报数据被清空且重新计算，是否要执行此操作？","PbtDeclareHomePlugin_7", "taxc-tcret", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Three separate checks on the callback id follow, each acting only on a Yes. A cancel
        // confirmation returns to VIEW, cancels pending formula state, deletes the temporary
        // source data for the declaration and reloads the current step.
        String callBackId = e.getCallBackId();
        if ("bar_cancel".equals(callBackId) && e.getResult()==MessageBoxResult.Yes) {
            this.getPageCache().put("OperationStatus", OperationStatus.VIEW.name());
            FormulaService.cancel(getPageCache());
            String orgId = this.getPageCache().get(ORGID_KEY);
            EngineModel deleteModel = new EngineModel(orgId,null,null);
            Long sbbid = Long.parseLong(this.getPageCache().get("sbbid"));
            deleteModel.addCustom("sbbid",sbbid);
            deleteModel.addCustom("OperationStatus",OperationStatus.EDIT);
            //删除临时数据
            SourceOperateHelper.deleteSourceTpEntity("ccxws",sbbid);
            this.showInnerTbPage(getPageCache().get(FOCUS_PAGE), getPageCache().get(ORGID_KEY));
        }if(RECALC_KEY.equals(callBackId) && e.getResult()==MessageBoxResult.Yes){
            // Recalculation clears the temporary source data of the tcret_declare_main_tp entity.
            // It then blanks the entries of the temporary main record, setting its status to "1",
            // and reopens step 1 in EDIT.
            String orgId = this.getPageCache().get(ORGID_KEY);
            if (orgId == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织","PbtDeclareHomePlugin_4", "taxc-tcret", new Object[0]));
                return;
            }
            EngineModel deleteModel = new EngineModel(orgId, null, null);
            Long sbbid = Long.parseLong(this.getPageCache().get("sbbid"));
            deleteModel.addCustom("sbbid", sbbid);
            deleteModel.addCustom("OperationStatus", OperationStatus.EDIT);
            //清空临时表数据
            SourceOperateHelper.deleteSourceTpEntity("ccxws", sbbid, "tcret_declare_main_tp");
            //清除原有数据
            DynamicObject tcretMain = QueryServiceHelper.queryOne("tcret_declare_main_tp", "id", new QFilter[]{new QFilter("sbbid", "=", sbbid)});
            if (tcretMain != null) {
                DynamicObject object = BusinessDataServiceHelper.loadSingle(tcretMain.getLong("id"), "tcret_declare_main_tp");
                //修改状态为编辑
                object.set("status", "1");
                object.set("entryentity", null);
                SaveServiceHelper.save(new DynamicObject[]{object});
            }
            this.getPageCache().put("OperationStatus", OperationStatus.EDIT.name());
            this.showInnerTbPage(PAGE_1, orgId);
        }
        // Continues a move that was paused by the small-profit confirmation, compared by result
        // value "Yes". It repeats the tail of lastOrNextStep with an empty small-profit flag, the
        // cached ywjsfa and the cached tax types. checkBeforeNextStep is not called again here.
        if (ISXXWLQY.equals(callBackId) && BTN_YES.equals(e.getResultValue())) {
            //确认不勾选小型微利企业后继续执行公式并切到下页
            String orgId = this.getPageCache().get(ORGID_KEY);
            String focusPage = this.getPageCache().get("focuspage");
            String ywjsfa = this.getPageCache().get("ywjsfa");
            String taxOffice = this.getPageCache().get(TAXOFFICE);
            String sbbId = this.getPageCache().get("sbbid");
            String isxxwlqy = "";
            String declaremonth =  this.getPageCache().get(DECLARE_MONTH);
            String newFocusPage =String.valueOf(Integer.parseInt(focusPage) + 1);
            //执行逻辑
            runEngine(focusPage, orgId);
            if(YWJSFA_ENBALE.equals(ywjsfa)){
                //从缓存读取支持业务计税方案的税种，为空时提示数据错误
                String draftTaxTypeListStr = this.getPageCache().get("draftTaxTypeList");
                // The tax types cached by lastOrNextStep are required here; without them the move
                // stops with an error.
                if(StringUtil.isBlank(draftTaxTypeListStr)){
                    this.getView().showErrorNotification("Declare Items Data Error!");
                    return;
                }
                List<String> draftTaxTypeList = (List<String>)SerializationUtils.fromJsonString(draftTaxTypeListStr, List.class);
                getPageCache().put("draftTaxTypeList", SerializationUtils.toJsonString(draftTaxTypeList));
                Map<String, DynamicObject[]> draftDynamicObjectMap = DraftDateService.getDraftDynamicObjectMap(Long.parseLong(orgId),
                        Long.parseLong(taxOffice),
                        DateUtils.stringToDate(declaremonth),draftTaxTypeList);
                BaseResult checkDraftData = DraftDateService.checkDraftData(orgId,taxOffice, declaremonth, sbbId,draftDynamicObjectMap,isxxwlqy,draftTaxTypeList);
                if(!(Boolean) checkDraftData.getData()){
                    this.getView().showErrorNotification(checkDraftData.getMessage());
                    return;
                }
                setYwjsfaDraftCache(ywjsfa, draftDynamicObjectMap);
            }
            showInnerTbPage(newFocusPage,orgId);

        }
    }

    /**
     * 校验选择的业务方案规则是否正确才可以进入下一步。
     * @param orgId  公司orgId
     * @param newFocusPage 下一步的页面
     * @param noYwjsfaList 当前不支持业务计税方案且需提示的事项
     * @param taxOffice  税务机关
     * @param declaremonth  所属期
     * @param declareItemCollection 事项list
     * @param isxxwlqy 是否小型微利企业
     * @return 是否校验通过
     */
    public boolean checkBeforeNextStep(String orgId,String taxOffice,String declaremonth,String newFocusPage,
                                       List<String> noYwjsfaList,DynamicObjectCollection declareItemCollection, String isxxwlqy) {
        // Three gates apply in order. A mixed business tax scheme selection is refused with the
        // item display names joined by "、". An empty small-profit flag in EDIT opens a confirm
        // dialog and returns false. Otherwise the stored progress status is raised to the new page
        // when lower, for example from 1 to 2.
        List<String> noYwjsfaNameList=new ArrayList<>(noYwjsfaList.size());
        if(!CollectionUtils.isEmpty(noYwjsfaList)){
            for (String noYwjsfa : noYwjsfaList) {
                for(DynamicObject obj :declareItemCollection){
                    if(noYwjsfa.equals(obj.get("taxtype"))){
                        // Display names come from the combo property's item for that tax type, one
                        // per matching entry.
                        noYwjsfaNameList.add(((ComboProp)obj.getDynamicObjectType().getProperty("taxtype")).getItemByName(noYwjsfa));
                    }
                }
            }
            getView().showErrorNotification(String.format(ResManager.loadKDString("选择申报项目%s对应的业务计税方案不一致，请重新选择申报项目。","PbtDeclareHomePlugin_36", "taxc-tcret", new Object[0]),Joiner.on("、").join(noYwjsfaNameList)));
            return false;
        }
        if(null==isxxwlqy || isxxwlqy.isEmpty()) {
            //未勾选小型微利企业时，编辑态需弹框确认
            String status = this.getPageCache().get("OperationStatus");
            if (StringUtil.isBlank(status)){
                status = OperationStatus.VIEW.name();
            }
            OperationStatus operationStatus = OperationStatus.valueOf(status);
            //编辑态才需要提醒
            if (OperationStatus.EDIT.equals(operationStatus)) {
                showConfirmTips();
                return false;
            }
        }
        // A missing declaration id becomes 0, and the status is read from the entity that
        // EntityMappingUtils picks for the current status.
        Long sbbid = Long.valueOf(null==getPageCache().get("sbbid")?"0":getPageCache().get("sbbid"));
        String operationStatus = getPageCache().get("OperationStatus");
        String entityName = EntityMappingUtils.getEntityName(operationStatus==null?OperationStatus.VIEW:OperationStatus.valueOf(operationStatus),
                "tcret_declare_main");
        DynamicObject declareMain = QueryServiceHelper.queryOne(entityName, "status", new QFilter[]{new QFilter("sbbid", "=", sbbid)});
        if(Integer.parseInt(newFocusPage)>declareMain.getInt("status")){
            //更新状态
            Map<String, Object> custom =new HashMap<>();
            custom.put("status", newFocusPage);
            PbtDeclareUtil.updateDeclareMain(sbbid,declareItemCollection,orgId,custom);
        }
        return true;
    }

    /**
     * Result "Yes" on this dialog resumes the move in confirmCallBack under the ISXXWLQY id;
     * cancel leaves the page where it is.
     */
    private void showConfirmTips() {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ISXXWLQY, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消","PbtDeclareHomePlugin_5", "taxc-tcret", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认","PbtDeclareHomePlugin_6", "taxc-tcret", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String title = ResManager.loadKDString("是否要继续下一步？","PbtDeclareHomePlugin_28", "taxc-tcret", new Object[0]);
        String msg = ResManager.loadKDString("【小型微利企业】不勾选则不能享受六税两费优惠政策","PbtDeclareHomePlugin_27", "taxc-tcret", new Object[0]);
        this.getView().showConfirm(title, msg, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * 打开报表对应的页面
     *
     * @param focuspage 聚焦页面
     * @return 是否显示成功
     */
    public boolean showInnerTbPage(String focuspage, String orgId) {
        // Builds the child page for the given step in the cached status, defaulting to VIEW, and
        // shows it inside the tab content container. Step 2 also receives a serialized
        // DeclareRequestModel. The method returns false, without showing anything, when no tax
        // period rows exist for the declaration.
        String status = this.getPageCache().get("OperationStatus");
        if (StringUtil.isBlank(status)){
            status = OperationStatus.VIEW.name();
        }

        OperationStatus operationStatus = OperationStatus.valueOf(status);
        FormShowParameter param = PbtDeclareUtil.createShowParameter(declarePageMap, focuspage, operationStatus);
        Map<String, Object> customParams = createCustomParams(focuspage, orgId);
        // readonly comes from the submit or audit state and is passed to the child; below it also
        // hides bar_edit.
        boolean readonly = PbtDeclareUtil.isSubmitOrAudit(this.getPageCache(),this.getView());
        customParams.put(READ_ONLY, readonly);
        customParams.put("declarepageid", param.getPageId());
        String sbbid=this.getPageCache().get("sbbid");
        // Step 1 always asks the next save to refresh. On step 2 refresh is requested only in
        // EDIT.
        if("1".equals(focuspage)) {
            this.getPageCache().put(NEED_REFRESH, "true");
        }else if("2".equals(focuspage)){
            this.getPageCache().put(NEED_REFRESH, Boolean.toString("EDIT".equals(operationStatus.name())));
            DeclareRequestModel requestModel = new DeclareRequestModel();
            // A missing declaration id becomes 0.
            requestModel.setId(Long.parseLong(null == sbbid?"0":sbbid));
            requestModel.setOrgId(Long.parseLong(orgId));
            requestModel.setBillNo(this.getPageCache().get(DECLARE_NUMBER));
            requestModel.setTemplateType("ccxws");
            Map<String,String> map = getSkssq(operationStatus);
            if (map.size()==0){
                getView().showErrorNotification(ResManager.loadKDString("数据已经被删除","PbtDeclareHomePlugin_22", "taxc-tcret", new Object[0]));
                return false;
            }
            requestModel.setSkssqq( map.get("skssqq"));
            requestModel.setSkssqz( map.get("skssqz"));
            requestModel.setOperation(operationStatus==OperationStatus.VIEW?"read":"edit");
            String forwardPage=this.getPageCache().get(FOCUS_PAGE);

            // The request refreshes only in EDIT when the cached focus page is step 1, for example
            // after next from step 1 while editing.
            requestModel.setRefresh(status.equals(OperationStatus.EDIT.name())&&PAGE_1.equals(forwardPage));
            requestModel.addBusinessValue(DECLARE_MONTH,this.getPageCache().get(DECLARE_MONTH));
            requestModel.addBusinessValue("sbbid",sbbid);
            requestModel.addBusinessValue(ISXXWLQY,this.getPageCache().get(ISXXWLQY));
            requestModel.addBusinessValue(DETAIL_DECLARE,this.getPageCache().get(DETAIL_DECLARE));
            Map<String,Object> extendParams = new HashMap<>();
            extendParams.put("taxauthority",this.getPageCache().get(TAXOFFICE));
            extendParams.put("declaredate",this.getPageCache().get(DECLARE_MONTH));
            requestModel.setExtendParams(extendParams);
            customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
            // taxlimit is derived from the period start and end dates; viewSource reads it.
            this.getPageCache().put("taxlimit", DateUtils.getTaxLimit(DateUtils.stringToDate(map.get("skssqq")), DateUtils.stringToDate(map.get("skssqz"))));
        }
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        String pageid = param.getPageId();
        // The child page id is cached before showForm, so save, runEngine and cancel can find the
        // child view through getView.
        this.getPageCache().put("declarepageid", pageid);
        String entityName = EntityMappingUtils.getEntityName(operationStatus,"tcret_declare_main");
        // Two queries fetch the main record's id by declaration id and then its status by id. With
        // no record, the step progress is lit using the focus page itself as the status.
        DynamicObject tcretMain = QueryServiceHelper.queryOne(entityName, ID, new QFilter[]{new QFilter("sbbid", "=",  Long.valueOf(null == sbbid?"0":sbbid))});
        DynamicObject declareMain=null;
        if(tcretMain!=null){
            declareMain = QueryServiceHelper.queryOne(entityName, "status", new QFilter[]{new QFilter(ID, "=", tcretMain.getLong("id"))});
        }
        PbtDeclareUtil.lightenForStatus(declarePageMap, focuspage, null==declareMain?focuspage:declareMain.getString("status"), this.getView(),getPageCache());
        PbtDeclareUtil.setBtnVisible(this.getView(), btnMap, focuspage,operationStatus);
        // Runs after setBtnVisible, so a submitted or audited declaration loses bar_edit even
        // where the button table lists it.
        if((boolean)customParams.get(READ_ONLY)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_edit"});
        }
        this.getView().showForm(param);
        return true;
    }

    /**
     * Parameters shared by child pages and the formula engine. Values are read from the cache at
     * call time, so callers must update the cache first.
     */
    private Map<String,Object> createCustomParams(String focuspage,String orgId){
        Map<String,Object> customParams = new HashMap<>();
        customParams.put(ORGID_KEY,orgId);
        customParams.put(TAXOFFICE,this.getPageCache().get(TAXOFFICE));
        customParams.put(ISXXWLQY,this.getPageCache().get(ISXXWLQY));
        customParams.put(DETAIL_DECLARE,this.getPageCache().get(DETAIL_DECLARE));
        customParams.put(DECLARE_MONTH,this.getPageCache().get(DECLARE_MONTH));
        customParams.put("rootPageId", this.getView().getPageId());
        customParams.put("totalsteps", declarePageMap.size());
        customParams.put(FOCUS_PAGE, focuspage);
        customParams.put("sbbid", this.getPageCache().get("sbbid"));
        return customParams;
    }
    /**
     * Reads the period fields of every entry of the declaration, from the entity
     * EntityMappingUtils picks for the status. getSkssqzMap reduces them to a map holding skssqq
     * and skssqz; callers treat an empty map as a deleted declaration.
     */
    private Map<String,String> getSkssq(OperationStatus operationStatus){
        QFilter filter = new QFilter("sbbid", "=", Long.parseLong(this.getPageCache().get("sbbid")));
        DynamicObjectCollection declareQueryCollection = QueryServiceHelper.query(
                EntityMappingUtils.getEntityName(operationStatus,"tcret_declare_main"),
                "id, " +
                        "entryentity.taxtype as taxtype, entryentity.skssqq as skssqq, entryentity.skssqz as skssqz, entryentity.taxlimit as taxlimit, entryentity.taxstatus as taxstatus," +
                        "billstatus, status",
                new QFilter[]{filter});
        return PbtDeclareUtil.getSkssqzMap(declareQueryCollection);
    }

    /**
     * Does nothing without a declaration id. A header whose billstatus is not "A" is refused. The
     * first child plugin whose name ends with TaxDeclarePlugin is found, and its
     * saveClick(IPageCache, DeclareRequestModel) is invoked by reflection inside a new
     * transaction; with no such plugin nothing is saved.
     */
    public void save() {
        String sbbid=this.getPageCache().get("sbbid");
        if(EmptyCheckUtils.isNotEmpty(sbbid)) {
            DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "billno,billstatus", new QFilter[]{new QFilter("id", "=", Long.parseLong(sbbid))});
            if (nsrxx != null && !"A".equals(nsrxx.getString("billstatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败，申报表已提交或者已审核","PbtDeclareHomePlugin_23", "taxc-tcret", new Object[0]));
                return;
            }
            String pageid = this.getPageCache().get("declarepageid");
            IFormView childView = this.getView().getView(pageid);
            FormViewPluginProxy pluginProxy = childView.getService(FormViewPluginProxy.class);
            IPageCache childPageCache = childView.getService(IPageCache.class);
            List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
            IFormPlugin taxDeclarePlugin = null;
            for (IFormPlugin plugin : pluginList) {
                String name = plugin.getPluginName();
                //查找申报表插件
                if (name.endsWith("TaxDeclarePlugin")) {
                    //通过反射调用其保存方法
                    taxDeclarePlugin = plugin;
                    break;
                }
            }
            if (taxDeclarePlugin != null) {
                Class<?> pluginClass = taxDeclarePlugin.getClass();
                DeclareRequestModel declareRequestModel = new DeclareRequestModel();
                // requiresNew isolates the save. markRollback in the catch undoes any writes from
                // a failed saveClick when the handle closes.
                TXHandle h = TX.requiresNew();
                Throwable primaryException = null;
                try {
                    try {
                        Method saveClick = pluginClass.getMethod("saveClick", IPageCache.class, DeclareRequestModel.class);
                        String orgId = this.getPageCache().get(ORGID_KEY);
                        declareRequestModel.setId(Long.parseLong(sbbid));
                        declareRequestModel.setOrgId(Long.parseLong(orgId));
                        declareRequestModel.setTemplateType("ccxws");
                        // refresh follows the cached need_refresh flag, which is true only for the
                        // text "true".
                        declareRequestModel.setRefresh(Boolean.TRUE.toString().equals(getPageCache().get(NEED_REFRESH)));
                        declareRequestModel.setOperation("edit");
                        Map<String, String> map = getSkssq(OperationStatus.EDIT);
                        if (map.size() == 0) {
                            getView().showErrorNotification(ResManager.loadKDString("数据已经被删除", "PbtDeclareHomePlugin_22", "taxc-tcret", new Object[0]));
                            return;
                        }
                        declareRequestModel.setSkssqq(map.get("skssqq"));
                        declareRequestModel.setSkssqz(map.get("skssqz"));
                        // The child plugin saves with its own page cache and the request built
                        // here.
                        BaseResult resultMap = (BaseResult) saveClick.invoke(taxDeclarePlugin, childPageCache, declareRequestModel);
                        // A result code of 500 means failure and shows the plugin's message. Any
                        // other code is treated as success.
                        if (500 == resultMap.getCode()) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败,原因：%s", "PbtDeclareHomePlugin_34", "taxc-tcret", new Object[0]), resultMap.getMessage()));
                            return;
                        } else {
                            getView().showSuccessNotification(ResManager.loadKDString("保存成功", "PbtDeclareHomePlugin_21", "taxc-tcret", new Object[0]));
                            // Removing the flag makes a repeated save without reloading the page
                            // send refresh false.
                            this.getPageCache().remove(NEED_REFRESH);
                            nsrxx = nsrxx != null ? nsrxx : QueryServiceHelper.queryOne("tcvat_nsrxx", "billno,billstatus", new QFilter[]{new QFilter("id", "=", Long.valueOf(Long.parseLong(sbbid)))});
                            // Draft records are written back with the status editing and
                            // billstatus "A". The bill number is re-queried only when the first
                            // header query found nothing.
                            writeBack(getPageCache().get("draft"), Long.parseLong(sbbid), nsrxx == null ? "" : nsrxx.getString("billno"), "editing", "A");
                        }
                    } catch (Exception ex) {
                        LOGGER.error("save error:", ex);
                        this.getView().showErrorNotification(ResManager.loadKDString("保存失败", "PbtDeclareHomePlugin_8", "taxc-tcret", new Object[0]));
                        h.markRollback();
                        return;
                    }
                } catch (Throwable throwable) {
                    primaryException = throwable;
                    throw throwable;
                } finally {
                    if (h != null) {
                        // Closes the handle as try-with-resources would: a close failure is
                        // attached to a pending throwable as suppressed instead of replacing it.
                        if (primaryException != null) {
                            try {
                                h.close();
                            } catch (Throwable closeException) {
                                primaryException.addSuppressed(closeException);
                            }
                        } else {
                            h.close();
                        }
                    }
                }
                // This is reached only when the inner block did not return early, that is, when
                // the save succeeded, and it runs after the transaction closes. The message uses
                // the id and org already set on the request model.
                DataSynchronizeMQSender.sendMessage(new SynchronizeParam(declareRequestModel.getId(), "ccxws", declareRequestModel.getOrgId()));
                // After a successful save the page switches to VIEW and reloads the current step.
                if (this.getPageCache().get(ORGID_KEY) != null) {
                    this.getPageCache().put("OperationStatus", OperationStatus.VIEW.name());//生命周期为浏览态
                    this.showInnerTbPage(this.getPageCache().get(FOCUS_PAGE), this.getPageCache().get(ORGID_KEY));
                }
            }
        }
    }

    /**
     * Does nothing when no draft JSON is cached. Otherwise the JSON is parsed into a tax type to
     * ids map and handed to DraftWriteBackService with the declaration id, number and statuses.
     */
    private void writeBack(String draftMapStr,Long declareReportId,String declarenumber,String declarestatus,String declarebillstatus)  {
        Map<String, String> draftMap = null;
        if(StringUtil.isNotBlank(draftMapStr)){
            draftMap = (Map<String, String>) SerializationUtils.fromJsonString(draftMapStr, Map.class);
        }
        if(draftMap==null){
            return;
        }
        DraftWriteBackService.writeBackDeclareReportInfo(draftMap,declareReportId,declarenumber,declarestatus,declarebillstatus);
    }
	
    /**
     * Finds the declaration through YbnsrService.queryYbnsr by the cached id and runs the same
     * operation key on tcret_query_report for its id. On success bar_edit becomes visible only
     * after unsubmit or unaudit; a failure shows the operation result.
     */
    private void submit(String operationKey){
        DynamicObject declare = YbnsrService.queryYbnsr(getPageCache().get("sbbid"));
        if (declare != null) {
            String sbbid=declare.getString(ID);
            OperationResult operationResult = OperationServiceHelper.executeOperate(operationKey,"tcret_query_report",new Long[]{Long.parseLong(sbbid)});
            if(operationResult.isSuccess()){
                this.getView().setVisible("unsubmit".equals(operationKey) || "unaudit".equals(operationKey), new String[]{"bar_edit"});
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "PbtDeclareHomePlugin_35", "taxc-tcret", new Object[0]));
            } else {
                this.getView().showOperationResult(operationResult);
            }
        }else{
            this.getView().showErrorNotification(ResManager.loadKDString("申报表未生成或已被删除, 请重新生成", "PbtDeclareHomePlugin_31", "taxc-tcret", new Object[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {       
        // A selector closed without a key resets to step 1 with no declaration only for a property
        // change type. "newsbb" creates an empty declaration in EDIT. "btnok" loads the chosen
        // tcret_declare_main row, caches its id and number, and opens it in VIEW. Both choices
        // start at step 1.
        if("tcret_pbt_selectsbb".equals(e.getActionId())){
            Map<String,Object>  returnData = (Map<String,Object>)e.getReturnData();
            Object key = returnData.get("key");
            if(key==null){
                Object changetype = returnData.get("changetype");
                if(CHANGE_TYPE_PROPERTY.equals(changetype)){
                    this.getPageCache().remove("sbbid");
                    this.showInnerTbPage(PAGE_1,this.getPageCache().get(ORGID_KEY));
                }
                return;
            }
            if("newsbb".equals(key)){               
                String declaremonth = getPageCache().get(DECLARE_MONTH);
                String taxoffice = getPageCache().get(TAXOFFICE);
                DynamicObject dynamicObject=PbtDeclareUtil.createTcretDeclareMain(declaremonth, taxoffice, new DynamicObjectCollection(), getPageCache().get(ORGID_KEY),PbtDeclareHomePlugin.PAGE_1);
                //填写申报表单状态
                String sbbid = dynamicObject.getString("sbbid");
                getPageCache().put("sbbid", sbbid);
                getPageCache().put("status", PAGE_1);
                getModel().setValue(DECLARE_NUMBER, dynamicObject.getString("billno"));
                getPageCache().put(DECLARE_NUMBER, dynamicObject.getString("billno"));
                getPageCache().put("OperationStatus", OperationStatus.EDIT.name());
                this.showInnerTbPage(PAGE_1,this.getPageCache().get(ORGID_KEY));
            }else if("btnok".equals(key)){
                ListSelectedRow listSelectedRow = (ListSelectedRow) returnData.get("data");
                DynamicObject object = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(), "tcret_declare_main");
                String sbbid = object.getString("sbbid");
                String billno = object.getString("billno");
                getModel().setValue(DECLARE_NUMBER, billno);
                getPageCache().put(DECLARE_NUMBER, billno);
                getPageCache().put("sbbid", sbbid);
                getPageCache().put("OperationStatus", OperationStatus.VIEW.name());//生命周期为浏览态
                this.showInnerTbPage(PAGE_1, this.getPageCache().get(ORGID_KEY));
            }
        }
    }
    /**
     * 点击按钮之前的操作
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // bar_edit tries to take the declare_edit mutex on the tcvat_nsrxx record. When the lock
        // fails, the holder is looked up and the click is cancelled with a tip naming them; with
        // no holder record the click goes ahead. Exceptions are only logged.
        String key = evt.getItemKey();
        String entityname=this.getModel().getDataEntityType().getName();
        String entity="tcvat_nsrxx";
        String sbbid = getPageCache().get("sbbid");
        Map<String, String> customparam = new HashMap<>();
        if("bar_edit".equals(key)){
            if (StringUtils.isNotBlank(entity)){
                try {
                    MutexServiceImpl mutexService = new MutexServiceImpl();
                    customparam.put("dataObjId",  sbbid);
                    customparam.put("entityKey", entity);
                    customparam.put("operationKey", "edit");
                    customparam.put("groupId", "declare_edit");
                    mutexService.setMutexLockInfo(customparam);
                    boolean isSuccessLock = mutexService.setMutexLock();
                    LOGGER.info("DynamicEntity:{},Entity:{} lock : {}", entityname, entity, isSuccessLock);
                    if (isSuccessLock) {
                    } else {
                        DynamicObject dynamicObject = MutexServiceImpl.getMutexData(new QFilter("objectid","=",sbbid));
                        if(dynamicObject==null){return;}
                        String user = dynamicObject.getString("user.name");
                   
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。","PbtDeclareHomePlugin_32", "taxc-tcret", new Object[0]), user));

                        evt.setCancel(true);
                    }
                } catch (Exception e) {
                    LOGGER.error(e.getMessage());
                }
            }
        }else if(Sets.newHashSet("bar_submit","bar_unsubmit","bar_audit","bar_unaudit").contains(key)){
            // Status operations are blocked while a user other than the current one holds the
            // mutex for this declaration.
            DynamicObject dynamicObject = MutexServiceImpl.getMutexData(new QFilter("objectid","=",sbbid));
            if(dynamicObject!=null && !dynamicObject.get("user.id").equals(RequestContext.get().getCurrUserId())){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。","PbtDeclareHomePlugin_32", "taxc-tcret", new Object[0]), dynamicObject.get("user.name")));

                evt.setCancel(true);
            }
        }else if("bar_save".equals(key) || "bar_cancel".equals(key)){
            // Save and cancel release the current user's edit lock before the click proceeds.
            MutexServiceImpl.releaseMutexLock(sbbid,"edit", RequestContext.get().getCurrUserId());
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // Closing the page releases the current user's edit lock when a declaration is cached.
        String sbbid = getPageCache().get("sbbid");
        if(StringUtils.isNotBlank(sbbid)){
            MutexServiceImpl.releaseMutexLock(sbbid,"edit", RequestContext.get().getCurrUserId());
        }
    }


}
