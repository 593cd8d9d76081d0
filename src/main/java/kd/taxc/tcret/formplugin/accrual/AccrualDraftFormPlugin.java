/*
 * Form plugin behind the tax accrual worksheet. It settles the tax organisation, accounting
 * organisation, accrual plan and tax period. It then either reopens the saved worksheet for that
 * organisation, draft type and period, or computes fresh detail rows through the calculation
 * service chosen by the "drafttype" custom parameter. Field edits run in a chain: org, then
 * accounting org, then plan, then period, then reload; the page cache carries
 * "is_same_periodchange" to skip one date-change reload and "refresh" to silence status tips after
 * a workflow action. Outside the "tcret_fcs_accrual_draft" form, an edit lock keyed on the record
 * id and "modify" is taken after binding and released before closing, saving, reopening or running
 * a workflow operation, while toolbar state follows the stored bill status A, B or C.
 */
package kd.taxc.tcret.formplugin.accrual;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterReader;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.business.serviceImpl.mutex.MutexServiceImpl;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.AccrualListEnum;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcret.business.accrual.AccrualCalcService;
import kd.taxc.tcret.business.accrual.AccrualCalcServiceFactory;
import kd.taxc.tcret.business.accrual.AccrualServiceHelper;
import kd.taxc.tcret.common.constant.TcretAccrualConstant;
import kd.taxc.tcret.common.utils.TcretSystemParamUtil;

/**
 * @description 计提底稿编制
 */
public class AccrualDraftFormPlugin extends AbstractFormPlugin implements TcretAccrualConstant, BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(AccrualDraftFormPlugin.class);
    /**
     * Model fields copied from the caller's custom parameters into a new record in
     * afterCreateNewData; a key whose value is null leaves that field untouched.
     */
    private List<String> paramKeys = Arrays.asList("org", "accrualdate", "skssqq", "skssqz");
    /**
     * Draft types for which summit reruns the workflow operation through the operation service;
     * for any other type the submit and audit cases in afterDoOperation only release and retake
     * the lock and refresh the buttons.
     */
    private List<String> attachKey = Arrays.asList("yhs", "ccs", "hjbhs", "szys");

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The caption is written on the show parameter, so it must be set here, before the form
        // opens.
        doSetTitle(e);
    }

    private void doSetTitle(PreOpenFormEventArgs e) {
        // When the caller passes no type, as when a saved record is opened directly, the type is
        // read from the stored record whose id is the bill's primary key; this path needs the show
        // parameter to be a BillShowParameter. Types other than fcs, cztdsys and yhs fall through
        // the switch and keep the form's default caption.
        String draftType = (String) e.getFormShowParameter().getCustomParam("drafttype");
        if (null == draftType) {
            FormShowParameter showParameter = (FormShowParameter) e.getSource();
            Object pkid =  ((BillShowParameter) showParameter).getPkId();
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("tcret_fcs_accrual_draft", "drafttype", new QFilter[]{new QFilter("id", "=", pkid)});
            draftType = dynamicObject.getString("drafttype");
        }
        switch (draftType) {
            case "fcs":
                e.getFormShowParameter().setCaption(ResManager.loadKDString("房产税计提底稿编制", "AccrualDraftFormPlugin_0", "taxc-tcret", new Object[0]));
                break;
            case "cztdsys":
                e.getFormShowParameter().setCaption(ResManager.loadKDString("土地使用税计提底稿编制", "AccrualDraftFormPlugin_1", "taxc-tcret", new Object[0]));
                break;
            case "yhs":
                e.getFormShowParameter().setCaption(ResManager.loadKDString("印花税计提底稿编制", "AccrualDraftFormPlugin_2", "taxc-tcret", new Object[0]));
                break;
        }
    }

    /**
     * Rebuilds the detail rows from scratch: the entry collection of the live data entity is
     * emptied, the service chosen by the draft type fills the same object in place, and updateView
     * pushes the result to the screen. Callers run the org and plan checks first; the elapsed time
     * is only logged.
     */
    private void doCalcAccrualDetails() {
    	// 获取计提底稿对象
        DynamicObject accrualDraftObj = getModel().getDataEntity(true);
        // 明细信息
        DynamicObjectCollection detailList = accrualDraftObj.getDynamicObjectCollection("entryentity");
        // 清空明细分录
        detailList.clear();

        long start = System.currentTimeMillis();
        // 获取计提底稿计算实现对象
        AccrualCalcService service = AccrualCalcServiceFactory.getService(getAccrualDraftType());
        // 计算计提明细
        service.doCalcAccrualDetails(accrualDraftObj);
        long end = System.currentTimeMillis();
        logger.info("计算计提底稿明细成功，耗时：" + (end - start));

        // The service changed the data entity directly rather than through setValue, so the view
        // must be refreshed explicitly.
        getView().updateView();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"accrualplan"});
        BasedataEdit accountorgBase = (BasedataEdit) this.getView().getControl("accountorg");
        accountorgBase.addBeforeF7SelectListener(this);
        BasedataEdit base = (BasedataEdit) this.getView().getControl("org");
        base.addBeforeF7SelectListener(this);
        addItemClickListeners(new String[]{"tbmain"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Routes field edits: an org change reruns the whole org chain, an accrual date change
        // re-derives the period, and a change to either period bound reloads the worksheet.
        String name = e.getProperty().getName();
        switch (name) {
            case "org":
                doTaxOrgChanged(e);
                break;
            case "accrualdate":
                // 获取计提方案
                DynamicObject plan = (DynamicObject) getModel().getValue("accrualplan");
                // With a plan already chosen only the period is recomputed, with needCheckSkssqq
                // false so the period setValue calls mark the page cache. Without a plan, the plan
                // lookup runs first and sets the period itself.
                if (plan != null) {
                    // 获取计提方案周期：月、季、年
                    doSetTaxPeriod(plan.getString("cycle"), false);
                } else {
                    doSetAccrualItem();
                }
                break;
            case "skssqq":
                doAccrualDateChanged();
                break;
            case "skssqz":
                doAccrualDateChanged();
                break;
            default:
                break;
        }
    }

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Releasing here covers every way the form is left, not only the toolbar close item
		// handled in beforeItemClick.
		super.beforeClosed(e);
		// 释放编辑锁
		releaseMutex();
	}
    
    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs for a new record: prefill from the caller, then defaults, then loadData, which may
        // replace this page with an existing worksheet.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        for (String paramKey : paramKeys) {
            if (params.get(paramKey) != null) {
                getModel().setValue(paramKey, params.get(paramKey));
            }
        }
        // Defaults must come before loadData, which reads org, skssqq and skssqz and clears the
        // entries if any of them is missing.
        doSetBaseField();
        loadData();
    }

    @Override
    public void afterBindData(EventObject e) {
        // Status tips and buttons come from the stored copy queried by id, so a record that was
        // never saved gets the null-record button layout.
        showWhileEdit(getModel().getDataEntity());
        setBtnStatus(AccrualServiceHelper.queryAccrualById(getModel().getDataEntity().getLong("id")), getAccrualDraftType());
        // A form opened with the "isFormViewFlow" parameter hides the main toolbar entirely.
        if (getView().getFormShowParameter().getCustomParams().get("isFormViewFlow") != null) {
            getView().setVisible(false, "tbmain");
        }
        setDimensionField();
        // 加锁
        String formId = getView().getFormShowParameter().getFormId();
        // The lock is taken only when the form id differs from the base worksheet form, the same
        // condition under which beforeItemClick releases it.
        if (!"tcret_fcs_accrual_draft".equals(formId)) {
        	addMutex();
        }
    }

    /**
     * 加编辑锁
     */
    private boolean addMutex() {
        // Returns true only when another user holds the lock; callers here ignore the result, so a
        // held lock only produces the tip.
        return addMutexLock(getView(), String.valueOf(getModel().getValue("id")), "tcret_fcs_accrual_draft", "modify");
    }

    /**
     * 加锁
     * 
     * @param view 视图
     * @param billId 单据ID
     * @param entity 单据实体
     * @param operateKey 操作类型
     * @return true:已经锁定，false：成功加锁，可继续操作
     */
    public static boolean addMutexLock(IFormView view, String billId, String entity, String operateKey) {
    	// An id of "0" marks an unsaved record, so nothing is locked and the call reports "not
    	// locked".
    	if ("0".equals(billId)) {
    		return false;
    	}
        try {
            MutexServiceImpl mutexService = new MutexServiceImpl();
            Map<String, String> customparam = new HashMap<>();
            customparam.put("dataObjId", billId);
            customparam.put("entityKey", entity);
            customparam.put("operationKey", operateKey);
            // All worksheet edits share the "declare_edit" lock group, so the lock also spans
            // other entities using that group.
            customparam.put("groupId", "declare_edit");

            mutexService.setMutexLockInfo(customparam);
            boolean isSuccessLock = mutexService.setMutexLock();
            logger.info("DynamicEntity:{},Entity:{} lock : {}", entity, entity, isSuccessLock);

            // Results: false when the lock is obtained, when no lock record is found, when the
            // holder is the current user, or on any exception, which is only logged; true only
            // when another user holds it, after naming that user in a tip.
            if (isSuccessLock) {
                return false;
            }
            
            DynamicObject dynamicObject = MutexServiceImpl
                .getMutexData(new QFilter("objectid", "=", billId));
            // A lock held by the same user, for example from another tab, does not block editing.
            if (dynamicObject == null || Objects
                .equals(String.valueOf(RequestContext.get().getCurrUserId()), dynamicObject.getString("user.id"))) {
                return false;
            }

            String user = dynamicObject.getString("user.name");
            view.showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。", "AccrualDraftFormPlugin_3", "taxc-tcret", new Object[0]), user));
            return true;
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        return false;
    }

    /**
     * 设置三个相关影响维度字段显示情况 会计组织 维度类型 维度
     */
    private void setDimensionField() {
        // 获取税务组织
        DynamicObject taxorg = (DynamicObject) getModel().getValue("org");
        // Visibility of the accounting-org and business-dimension fields follows the first accrual
        // plan found for the org, tax type and current period; with no org or no plan, all four
        // dimension fields are hidden.
        if (taxorg != null) {
            // 查询方案中有效的生单规则
            TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                    Collections.singletonList(taxorg.getLong("id")),
                    ((DynamicObject) getModel().getValue("taxtype")).getLong("id"),
                    AccrualConstant.TAXSYSTEM_CHINA,
                    getModel().getDataEntity().getDate("skssqq"),
                    getModel().getDataEntity().getDate("skssqz"));
            if (EmptyCheckUtils.isNotEmpty(taxResult.getData())) {

                // Only the first plan entry counts, and its "provisiondimension" is matched by
                // substring, so a value naming both "accountorg" and "businessdimension" shows
                // both groups. Example: isdimprovision true with only "accountorg" gives accorg
                // shown, accountorg hidden, and type and name hidden.
                DynamicObject entry = ((DynamicObjectCollection) taxResult.getData()).get(0);
                boolean isdimprovision = entry.getBoolean("ruleentity.rule." + "isdimprovision");
                String provisiondimension = entry.getString("ruleentity.rule." + "provisiondimension");
                if (isdimprovision && provisiondimension.contains("accountorg")) {
                    getView().setVisible(Boolean.TRUE, new String[] { "accorg" });
                    getView().setVisible(Boolean.FALSE, new String[] { "accountorg" });
                } else {
                    getView().setVisible(Boolean.FALSE, new String[] { "accorg" });
                    getView().setVisible(Boolean.TRUE, new String[] { "accountorg" });
                }
                if (isdimprovision && provisiondimension.contains("businessdimension")) {
                    getView().setVisible(Boolean.TRUE, new String[] { "bizdimensiontype", "bizdimensionname" });
                } else {
                    getView().setVisible(Boolean.FALSE, new String[] { "bizdimensiontype", "bizdimensionname" });
                }

            } else {
                getView().setVisible(Boolean.FALSE,
                        new String[] { "accountorg", "bizdimensiontype", "bizdimensionname", "bizdimensionid" });
            }
        } else {
            getView().setVisible(Boolean.FALSE,
                    new String[] { "accountorg", "bizdimensiontype", "bizdimensionname", "bizdimensionid" });
        }
    }

    /**
     * 设置基础字段
     */
    private void doSetBaseField() {
        // An org already passed in by the caller is kept; otherwise a default is chosen among the
        // orgs the user has permission for.
        if (getModel().getValue("org") == null) {
            // 获取所有有权限的税务组织
            HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());
            doSetTaxOrg(hasPermOrgs);
        }
        // 设置会计主体
        doSetAccountOrg();
        // 默认核算体系 境内
        doSetDefaultValue();
        // 预置税种
        Long taxtypeId = AccrualListEnum.getBaseTaxIdByCategory(getAccrualDraftType());
        QFilter q1 = new QFilter("id", "=", taxtypeId);
        QFilter q2 = new QFilter("enable", "=", "1");
        DynamicObject taxcategory = QueryServiceHelper.queryOne("bd_taxcategory", "enable", new QFilter[] { q1, q2 });
        if (taxcategory != null) {
            getModel().setValue("taxtype", taxtypeId);
        }
        // 设置计提项目
        doSetAccrualItem();
        // 判断是否小型微利企业
        doSetIsxxwlqy();
    }

    private void doSetIsxxwlqy() {
        // Only stamp-tax worksheets carry "isxxwlqy", and it is set only when org and both period
        // bounds are filled.
        if ("yhs".equals(getAccrualDraftType())) {
            DynamicObject taxorg = (DynamicObject) this.getModel().getValue("org");
            Date skssqq = (Date) getModel().getValue("skssqq");
            Date skssqz = (Date) getModel().getValue("skssqz");

            if (taxorg != null && skssqq != null && skssqz != null) {
                // 获取纳税组织ID
                String orgId = taxorg.getString("id");
                // The value is computed from the org and the full period, so it changes only when
                // this method runs again, not on later period edits.
                String isxxwlqy = TaxBaseDataUtils.isXxwlqy(orgId, skssqq, skssqz);
                getModel().setValue("isxxwlqy", isxxwlqy);
            }
        }
    }

    /**
     * 设置默认值
     */
    private void doSetDefaultValue() {
        // 默认核算体系 境内
        getModel().setValue("taxsystem", AccrualConstant.TAXSYSTEM_CHINA);
        getModel().setValue("taxareagroup", AccrualConstant.TAXAREAGROUP_CHINA);
        getModel().setValue("accountsettype", "");
        // New worksheets start in status A, the state setBtnStatus treats as editable. Storing
        // drafttype lets doSetTitle read it back when the record is later opened without the
        // custom parameter.
        getModel().setValue("billstatus", "A");
        getModel().setValue("pzhc", "0");
        getModel().setValue("drafttype", getAccrualDraftType());
    }

    /**
     * 设置会计主体
     */
    private void doSetAccountOrg() {
        // Takes the first distinct org related to the tax org over the period, or 0 when the
        // relation list is empty (see setDefaultAccountOrg); without a tax org nothing changes.
        Long taxOrg = Optional.ofNullable((DynamicObject) getModel().getValue("org")).map(s -> s.getLong("id")).orElse(null);
        if (taxOrg == null) {
            return;
        }
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        List<Long> orgs = setDefaultAccountOrg(taxOrg, startDate, endDate);
        Long defaultAccountOrg = orgs.get(0);
        getModel().setValue("accountorg", defaultAccountOrg);
    }

    /**
     * 会计主体带出有效范围的取数组织
     * 
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // For "org", choices are restricted to permitted orgs unless the user holds all-org
        // permission, then OrgUtils adds its own conditions in either case.
        if ("org".equals(beforeF7SelectEvent.getProperty().getName())) {
            HasPermOrgResult permOrgResult = PermissionUtils.getAllPermOrgs(getView());
            if (EmptyCheckUtils.isNotEmpty(permOrgResult) && !permOrgResult.hasAllOrgPerm()) {
                List<Long> orgList = permOrgResult.getHasPermOrgs();
                List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
                customQFilters.add(new QFilter("id", "in", orgList));
            }
            OrgUtils.addFilterByConditionBeforeF7Select(beforeF7SelectEvent, getView(), null, null, null);
        } else if ("accountorg".equals(beforeF7SelectEvent.getProperty().getName())) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org == null) {
                return;
            }
            Long taxOrg = org.getLong("id");
            Date startDate = (Date) getModel().getValue("skssqq");
            Date endDate = (Date) getModel().getValue("skssqz");
            List<Long> orgRelations =
                TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(taxOrg), startDate, endDate);
            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            customQFilters.add(new QFilter("id", "in", orgRelations));
        }
    }

    /**
     * Picks a default tax org from the permitted org tree, passing the login org id to
     * setDefaultOrg, then checks the user's permission on it for the form id given in custom
     * parameter "formId". If that check does not return 1, the org is removed from the permitted
     * list and the search repeats, so each call drops one candidate until one passes or
     * setDefaultOrg returns null, leaving org empty.
     */
    private void doSetTaxOrg(HasPermOrgResult hasPermOrgs) {
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        Long orgid = OrgCheckUtil.setDefaultOrg(getView(), Long.valueOf(RequestContext.get().getOrgId()), col);
        if (orgid != null) {
            // 设置默认值判断是否有权限
            int permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgid, "tcret", (String) getView().getFormShowParameter().getCustomParams().get("formId"), "47156aff000000ac");
            if (permission == 1) {
                // 有权限设置默认值-与当前登录组织相同,不是则递归选取
                getModel().setValue("org", orgid);
            } else {
                hasPermOrgs.getHasPermOrgs().remove(orgid);
                doSetTaxOrg(hasPermOrgs);
            }
        }
    }

    /**
     * Duplicates are dropped with order kept; an empty result becomes a single 0 so callers can
     * always take element 0.
     */
    private List<Long> setDefaultAccountOrg(Long taxOrg, Date startDate, Date endDate) {
        List<Long> orgRelations =
            TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(taxOrg), startDate, endDate);
        return !CollectionUtils.isEmpty(orgRelations) ? orgRelations.stream().distinct().collect(Collectors.toList())
            : Lists.newArrayList(0L);
    }

    /**
     * 获取计提项目和起始日期
     */
    private void doSetAccrualItem() {
        // taxOrg falls back to 0 but is used only after the null check below, so a missing org
        // returns before any query.
        Long taxOrg =
            Optional.ofNullable((DynamicObject) getModel().getValue("org")).map(s -> s.getLong("id")).orElse(0L);
        Long taxtype = AccrualListEnum.getBaseTaxIdByCategory(getAccrualDraftType());
        if (getModel().getValue("org") == null) {
            return;
        }
        Boolean parameter = TcretSystemParamUtil.getInTaxPeriodJT(taxOrg);
        Date date = getModel().getDataEntity().getDate("accrualdate");
        // When the in-period accrual parameter is off, the plan is looked up one month before the
        // accrual date, since the period then ends before that date. Example: accrual date in May
        // with the flag off, plan looked up for April.
        if (!parameter) {
            date = DateUtils.addMonth(date, -1);
        }
        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) ProvisionSharePlanDataServiceHelper
            .queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Lists.newArrayList(taxOrg), taxtype,
                AccrualConstant.TAXSYSTEM_CHINA, date, date)
            .getData();
        // An empty result, or a first plan whose rule has enable "0", stops here with an error and
        // leaves plan and period unchanged.
        if (dynamicObjectCollection.size() == 0
            || dynamicObjectCollection.get(0).getString("ruleentity.rule.enable").equals("0")) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("当前组织无可用计提方案。", "AccrualDraftFormPlugin_4", "taxc-tcret", new Object[0]));
            return;
        }
        getModel().setValue("accrualplan", dynamicObjectCollection.get(0).get("ruleentity.rule"));
        String accrualCycle = dynamicObjectCollection.get(0).getString("ruleentity.rule.cycle");
        // needCheckSkssqq true keeps the page-cache skip flag unset, so the period changes made
        // there go on to reload the worksheet.
        doSetTaxPeriod(accrualCycle, true);
    }

    /**
     * 根据周期获取起始日期
     * 
     * @param cycle 周期
     * @param needCheckSkssqq 是否需要校验所属起始日期
     */
    private void doSetTaxPeriod(String cycle, Boolean needCheckSkssqq) {
        // 获取纳税主体
        DynamicObject taxOrg = (DynamicObject) getModel().getValue("org");
        // 获取计提日期
        Date accrualDate = (Date) getModel().getValue("accrualdate");

        // Without org or accrual date the period is left as it is.
        if (taxOrg == null || accrualDate == null) {
            return;
        }
        Long orgId = taxOrg.getLong("id");
        Boolean parameter = TcretSystemParamUtil.getInTaxPeriodJT(orgId);
        Date startDate = null;
        Date endDate = null;
        // Offsets are months relative to the accrual date; the org parameter decides whether the
        // period ends in the accrual month (true) or the month before (false). Examples: month
        // cycle, flag false, accrual date in April gives March; season, flag false, April gives
        // January to March; season, flag true, June gives April to June.
        switch (cycle) {
            case "month":
                if (parameter) {
                    startDate = DateUtils.getMinDateBeforeSomeMonth(accrualDate, 0);
                    endDate = DateUtils.getMaxDateBeforeSomeMonth(accrualDate, 0);
                }else{
                    startDate = DateUtils.getMinDateBeforeSomeMonth(accrualDate, -1);
                    endDate = DateUtils.getMaxDateBeforeSomeMonth(accrualDate, -1);
                }
                break;
            case "season":
                // A refused month breaks out with both dates still null, so skssqq and skssqz are
                // cleared below and the user must pick the period by hand.
                if(!DateUtils.isFirstMonthWithinSeason(accrualDate) && !parameter){
                	getView().showTipNotification(ResManager.loadKDString("此计提方案是按季且默认为属期终了后计提，请选择1、4、7、10月份，或手动选择所属税期起止日期",
                			"AccrualDraftFormPlugin_5", "taxc-tcret", new Object[0]));
                	break;
                }
                if(!isInPeriodParamWithinSeason(accrualDate) && parameter){
                	getView().showTipNotification(ResManager.loadKDString("此计提方案是按季且默认为属期内计提，请选择3、6、9、12月份，或手动选择所属税期起止日期",
                			"AccrualDraftFormPlugin_6", "taxc-tcret", new Object[0]));
                	break;
                }
                 if(!parameter){
                    startDate = DateUtils.getMinDateBeforeSomeMonth(accrualDate, -3);
                    endDate = DateUtils.getMaxDateBeforeSomeMonth(accrualDate, -1);
                 }else{
                     startDate = DateUtils.getMinDateBeforeSomeMonth(accrualDate, -2);
                     endDate = DateUtils.getMaxDateBeforeSomeMonth(accrualDate, 0);
                 }
                break;
            case "year":
                if(!DateUtils.isFirstMonthWithinYear(accrualDate) && !parameter){
                	getView().showTipNotification(ResManager.loadKDString("此计提方案是按年且默认为属期终了后计提，请选择1月份，或手动选择所属税期起止日期",
                			"AccrualDraftFormPlugin_7", "taxc-tcret", new Object[0]));
                	break;
                }
                if(!isInPeriodParamWithinYear(accrualDate) && parameter){
                	getView().showTipNotification(ResManager.loadKDString("此计提方案是按年且默认为属期内计提，请选择12月份，或手动选择所属税期起止日期",
                			"AccrualDraftFormPlugin_8", "taxc-tcret", new Object[0]));
                	break;
                }
                // Year cycle: with the flag false the accrual date must be in January and the
                // period covers the twelve months before it; with it true the date must be in
                // December and the period runs from January through that December.
                if(!parameter){
                    startDate = DateUtils.getMinDateBeforeSomeMonth(accrualDate, -12);
                    endDate = DateUtils.getMaxDateBeforeSomeMonth(accrualDate, -1);
                }else{
                    startDate = DateUtils.getMinDateBeforeSomeMonth(accrualDate, -11);
                    endDate = DateUtils.getMaxDateBeforeSomeMonth(accrualDate, 0);
                }
                break;
            // An unknown cycle also leaves both dates null, which clears the period.
            default:
                break;
        }
        // 不是所属起始日期变更都加此标记 可利用此标识判断是否月季年变更
		if (!needCheckSkssqq && (!Objects.equals(getModel().getValue("skssqq"), startDate)
				|| !Objects.equals(getModel().getValue("skssqz"), endDate))) {
			// The flag is set only for accrual-date-driven changes that actually move a bound;
			// doAccrualDateChanged consumes it on the next skssqq or skssqz event and returns
			// early.
			getPageCache().put("is_same_periodchange", "is_same_periodchange");
		}
        // These setValue calls fire propertyChanged for skssqq and skssqz, which is what reaches
        // doAccrualDateChanged.
        getModel().setValue("skssqq", startDate);
        getModel().setValue("skssqz", endDate);
    }

    /**
     * 查询税务组织的底稿情况
     */
    private void loadData() {
        // 获取纳税主体
        DynamicObject taxOrg = (DynamicObject) getModel().getValue("org");
        Date skssqq = (Date) getModel().getValue("skssqq");
        Date skssqz = (Date) getModel().getValue("skssqz");

        // A missing org or period leaves an empty entry list and nothing else.
        if (taxOrg == null || skssqq == null || skssqz == null) {
            getModel().deleteEntryData("entryentity");
            return;
        }
        Long orgId = taxOrg.getLong("id");
        // 校验组织过滤项
        boolean isNotPass = OrgCheckUtil.check(getView(), String.valueOf(orgId), "itp", getTaxCardTaxName(),
                getAccrualDraftType());
        // A true result means the org fails the filter for this draft type's template, and loading
        // stops with the form left as is.
        if (isNotPass) {
            return;
        }
        // 校验计提方案
        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) ProvisionSharePlanDataServiceHelper
            .queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Lists.newArrayList(orgId),
                AccrualListEnum.getBaseTaxIdByCategory(getAccrualDraftType()), AccrualConstant.TAXSYSTEM_CHINA,
                getModel().getDataEntity().getDate("skssqq"), getModel().getDataEntity().getDate("skssqz"))
            .getData();
        // Same plan check as in doSetAccrualItem, but over the current period rather than the
        // accrual date.
        if (dynamicObjectCollection.size() == 0
            || dynamicObjectCollection.get(0).getString("ruleentity.rule.enable").equals("0")) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("当前组织无可用计提方案。", "AccrualDraftFormPlugin_4", "taxc-tcret", new Object[0]));
            return;
        }

        DynamicObject accrual = getModel().getDataEntity(true);
        // Recalc and save are shown first, then showWhileEdit hides them again if the current
        // record is submitted or audited.
        getView().setVisible(Boolean.TRUE, new String[] { "recal", "save" });
        showWhileEdit(accrual);
        DynamicObject accrualDraftObject =
            AccrualServiceHelper.queryAccrual(taxOrg.getLong("id"), getAccrualDraftType(), skssqq, skssqz);
        setBtnStatus(accrualDraftObject, getAccrualDraftType());
        // An existing worksheet for this org, type and period is reopened in the current form in
        // edit mode with the same parameters, so afterBindData runs for it; otherwise details are
        // computed on this new record.
        if (accrualDraftObject != null) {
            Long pkId = accrualDraftObject.getLong("id");
            Map<String, Object> customParams = new HashMap<String, Object>();
            customParams.put("org", accrualDraftObject.getDynamicObject("org").get("id"));
            customParams.put("accrualdate", getModel().getValue("accrualdate"));
            customParams.put("skssqq", skssqq);
            customParams.put("skssqz", skssqz);
            customParams.put("drafttype", getAccrualDraftType());
            PageShowCommon.showBill(ShowType.InCurrentForm, getEntityName(), pkId, getView(), customParams, OperationStatus.EDIT);
        } else {
            doCalcAccrualDetails();
        }
    }

    /**
     * 返回组织过滤项模板类型
     * 
     * @return 返回模板类型
     */
    private String getTaxCardTaxName() {
        // fcs and cztdsys share one org-filter template, ccs passes null, and every other type
        // uses its own name.
        String accrualDraftType = getAccrualDraftType();
        if ("fcs".equals(accrualDraftType) || "cztdsys".equals(accrualDraftType)) {
            return "fcscztdsys";
        } else if ("ccs".equals(accrualDraftType)) {
            return null;
        }
        return accrualDraftType;
    }

    /**
     * 判断单据状态，进行提示以及相关按钮是否可见处理
     * 
     * @param accrual 计提底稿，加载完内容的
     */
    protected void showWhileEdit(DynamicObject accrual) {
        // The "refresh" cache entry, written by summit before it refreshes the view, suppresses
        // both the hiding and the tip after a workflow action. Status B means submitted and C
        // means audited; any other status changes nothing here.
        if(("B").equals(accrual.getString("billstatus")) && getPageCache().get("refresh") == null) {
        	getView().setVisible(Boolean.FALSE, new String[]{"recal","save"});
        	getView().showTipNotification(ResManager.loadKDString("计提底稿已提交，不可修改", "AccrualDraftFormPlugin_9", "taxc-tcret", new Object[0]));
        }
        if(("C").equals(accrual.getString("billstatus")) && getPageCache().get("refresh") == null) {
        	getView().setVisible(Boolean.FALSE, new String[]{"recal","save"});
        	getView().showTipNotification(ResManager.loadKDString("计提底稿已审核，不可修改", "AccrualDraftFormPlugin_10", "taxc-tcret", new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // taxorg is read once for the recal and checkjtd branches, both of which read its id.
        DynamicObject taxorg = (DynamicObject) this.getModel().getValue("org");
        switch (operateKey) {
            case "recal":
                // Recalculation repeats loadData's org filter and plan checks against the current
                // period; with no usable plan, the period and entries are cleared so a stale
                // result cannot stay on screen.
                Long orgId = taxorg.getLong("id");
                // 校验组织过滤项
                boolean isNotPass = OrgCheckUtil.check(getView(), String.valueOf(orgId), "itp", getTaxCardTaxName(),
                        getAccrualDraftType());
                if (isNotPass) {
                    break;
                }
                // 校验计提方案
                DynamicObjectCollection dynamicObjectCollection =
                    (DynamicObjectCollection) ProvisionSharePlanDataServiceHelper
                        .queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Lists.newArrayList(orgId),
                            AccrualListEnum.getBaseTaxIdByCategory(getAccrualDraftType()),
                            AccrualConstant.TAXSYSTEM_CHINA,
                            getModel().getDataEntity().getDate("skssqq"),
                            getModel().getDataEntity().getDate("skssqz"))
                        .getData();
                if (dynamicObjectCollection.size() == 0 || dynamicObjectCollection.get(0)
                    .getString("ruleentity.rule.enable").equals("0")) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("当前组织无可用计提方案。", "AccrualDraftFormPlugin_4", "taxc-tcret", new Object[0]));
                    getModel().setValue("skssqq", null);
                    getModel().setValue("skssqz", null);
                    DynamicObjectCollection entryentity = getModel().getDataEntity().getDynamicObjectCollection("entryentity");
                    entryentity.clear();
                    getView().updateView();
                    break;
                }
                // The plan is re-read from the query so a changed plan takes effect, and details
                // are recomputed only if the period fits the plan's cycle; checkPeriod shows its
                // own error otherwise.
                getModel().setValue("accrualplan",
                    dynamicObjectCollection.get(0).get("ruleentity.rule"));
                if(checkPeriod(dynamicObjectCollection.get(0).getString("ruleentity.rule.cycle"))){
                    doCalcAccrualDetails();
                }
                break;
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                // The lock is dropped before summit reruns the workflow operation and retaken
                // after it; the buttons are then set from a fresh query so they reflect the new
                // status.
                releaseMutex();
                // 提交
                summit(operateKey, getModel().getDataEntity());
                // 重新加锁
                addMutex();
                // 设置按钮状态
                DynamicObject object = AccrualServiceHelper.queryAccrualById(getModel().getDataEntity().getLong("id"));
                setBtnStatus(object, getAccrualDraftType());
                break;
            case "save":
            case "newjtd":
            case "deletejtd":
                // Saving, creating or deleting the accrual bill changes the stored record, so the
                // buttons are reset from a fresh query by id.
                setBtnStatus(AccrualServiceHelper.queryAccrualById(getModel().getDataEntity().getLong("id")), getAccrualDraftType());
                break;
            case "checkjtd":
                // Opens the accrual bill list for this org, tax system and worksheet bill number.
                this.openProvistonBillPage(taxorg.getString("id"), this.getModel().getDataEntity().getString("taxsystem.id"), this.getModel().getDataEntity().getString("billno"));
            default:
                break;
        }
    }

    /**
     * 处理日期变更逻辑
     * 
     */
    private void doAccrualDateChanged() {
		// Skips exactly one event after doSetTaxPeriod moved the period, removing the flag so
		// later edits run normally.
		if (Objects.equals(getPageCache().get("is_same_periodchange"), "is_same_periodchange")) {
			getPageCache().remove("is_same_periodchange");
			return;
		}
        // Any other period edit drops the old entries; the worksheet is reopened only when a plan
        // and org exist and the new period fits the plan's cycle.
        getModel().deleteEntryData("entryentity");
        DynamicObject plan = (DynamicObject) getModel().getValue("accrualplan");
        DynamicObject taxOrg = (DynamicObject) getModel().getValue("org");
        if(plan != null  && taxOrg != null){
            Boolean result = checkPeriod(plan.getString("cycle"));
            if(result){
                showBill();
            }
        }
    }

    /**
     * 打开底稿编辑页
     */
    private void showBill() {
        // 获取纳税主体
        DynamicObject taxOrg = (DynamicObject) getModel().getValue("org");
        Date skssqq = (Date) getModel().getValue("skssqq");
        Date skssqz = (Date) getModel().getValue("skssqz");

        if (taxOrg == null || skssqq == null || skssqz == null) {
            return;
        }
        // With a saved worksheet for this org, type and period, it opens in edit mode with its id;
        // otherwise a new record opens in ADDNEW mode with a null id, and afterCreateNewData
        // prefills it from these parameters.
        DynamicObject accrualDraftObject =
            AccrualServiceHelper.queryAccrual(taxOrg.getLong("id"), getAccrualDraftType(), skssqq, skssqz);
        Long pkId = null;
        OperationStatus operationStatus = OperationStatus.ADDNEW;
        Map<String, Object> customParams = new HashMap<>();
        if (accrualDraftObject != null) {
            pkId = accrualDraftObject.getLong("id");
            operationStatus = OperationStatus.EDIT;
        }
        customParams.put("org", taxOrg.getLong("id"));
        customParams.put("accrualdate", getModel().getValue("accrualdate"));
        customParams.put("skssqq", skssqq);
        customParams.put("skssqz", skssqz);
        customParams.put("drafttype", getAccrualDraftType());
        // 在当前页面打开底稿
        releaseMutex();
        PageShowCommon.showBill(ShowType.InCurrentForm, getEntityName(), pkId, getView(), customParams, operationStatus);
    }

    /**
     * 保存或提交进行数据完整性校验
     * 
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only Save and Submit are checked, and every entry row gets updaco "1" first. The checks
        // run in turn without returning, so several can cancel and show messages at once: a period
        // not matching the plan's cycle, no detail rows, and an org that fails the tax-main check.
        if (args.getSource() instanceof Save || args.getSource() instanceof Submit) {
            for (int i = 0; i < getModel().getEntryEntity("entryentity").size(); i++) {
                getModel().setValue("updaco", "1", i);
            }
            DynamicObject plan = (DynamicObject) getModel().getValue("accrualplan");
            if (plan != null && ! checkPeriod(plan.getString("cycle"))) {
                args.setCancel(true);
            }
            if (CollectionUtils.isEmpty(getModel().getEntryEntity("entryentity"))) {
                args.setCancel(true);
                // 提示“计提明细”不能为空
                getView().showErrorNotification(
                    ResManager.loadKDString("“计提明细”不能为空", "AccrualDraftFormPlugin_11", "taxc-tcret", new Object[0]));
            }
            // 校验当前税务组织是否已审核
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if(org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()){
                getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。",
                        "AccrualDraftFormPlugin_12", "taxc-tcret", new Object[0]));
                args.setCancel(true);
            }
        }
    }

	/**
	 * 非草稿编辑界面时, 保存或者关闭释放编辑锁
	 * 
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// Save and close release the lock only when the form is not the base worksheet form,
		// matching where afterBindData takes it.
		String key = evt.getItemKey();
		String formId = this.getView().getFormShowParameter().getFormId();
		if (!"tcret_fcs_accrual_draft".equals(formId)) {
			if ("save".equals(key) || "bar_close".equals(key)) {
				// 释放编辑锁
				releaseMutex();
			}
		}
	}

	/**
	 * Release uses the record id, operation "modify" and the current user, the same id and
	 * operation key that addMutex locks with.
	 */
	private void releaseMutex() {
		// 做业务数据操作时的注意事项：同一个操作，请使用同相同的加锁和释放锁参数。
		MutexServiceImpl.releaseMutexLocks(String.valueOf(this.getModel().getValue("id")),
								"modify",
								RequestContext.get().getCurrUserId());
	}

	/**
	 * Order matters: the accounting org, plan and period must be set before showBill reads org,
	 * skssqq and skssqz to find or create the worksheet.
	 */
	private void doTaxOrgChanged(PropertyChangedArgs e) {
        // 设置会计主体
        doSetAccountOrg();
        // 根据计提方案获取月/季/年
        doSetAccrualItem();
        // 打开底稿页面
        showBill();
    }

    protected String getEntityName() {
        // The entity of the current view is reused when a worksheet is reopened in the same form.
        return getView().getEntityId();
    }

    /**
     * 获取计提底稿类型
     */
    protected String getAccrualDraftType() {
        // Reads only the caller's custom parameter, not the stored drafttype field.
        return getCustomParam("drafttype");
    }

    protected String getCustomParam(String field) {
        return (String) getView().getFormShowParameter().getCustomParam(field);
    }

    /**
     * 校验纳税区间 年：1月1-12月31 季：1月1-3月31，4月1-6月30以此往下 月：1月1-12月31之间的一个月或者一个自然月
     * 
     */
    protected Boolean checkPeriod(String taxLimit) {
        // validDateRange judges whether skssqq to skssqz forms a whole month, quarter or year for
        // the given cycle; on failure a matching error is shown, and a cycle other than the three
        // shows no message.
        Date startDate = (Date) getModel().getValue("skssqq");
        Date endDate = (Date) getModel().getValue("skssqz");
        boolean result = DateUtils.validDateRange(taxLimit, startDate, endDate);
        if (!result) {
            switch (taxLimit) {
                case "month":
                    getView().showErrorNotification(
                        ResManager.loadKDString("所属税期必须为整月度", "AccrualDraftFormPlugin_13", "taxc-tcret", new Object[0]));
                    break;
                case "season":
                    getView().showErrorNotification(
                        ResManager.loadKDString("所属税期必须为整季度", "AccrualDraftFormPlugin_14", "taxc-tcret", new Object[0]));
                    break;
                case "year":
                    getView().showErrorNotification(
                        ResManager.loadKDString("所属税期必须为整年度", "AccrualDraftFormPlugin_15", "taxc-tcret", new Object[0]));
                    break;
            }
        }
        return result;
    }

	/**
	 * True for months 3, 6, 9 and 12, the accrual months allowed for a quarterly plan with
	 * in-period accrual; month numbering follows DateUtils.getMonthOfDate.
	 */
	private static boolean isInPeriodParamWithinSeason(Date date) {
    	int monthOfDate = DateUtils.getMonthOfDate(date);
    	return Arrays.asList(3,6,9,12).contains(monthOfDate);
    }
    
    /**
     * Yearly plans with in-period accrual allow only month 12.
     */
    private static boolean isInPeriodParamWithinYear(Date date) {
        return 12 == DateUtils.getMonthOfDate(date);
    }
    /**
     * 提交
     */
    private void summit(String itemKey, DynamicObject object) {
        // Runs only for a loaded record whose draft type is in attachKey; other types skip
        // everything here, including the refresh.
        if (object != null && attachKey.contains(getAccrualDraftType())) {
            // 调用提交操作
            OperationResult result;
            // Submit saves the live data entity first under this model's entity type and stops
            // with the save result if that fails; the submit itself then runs by id on
            // "tcret_fcs_accrual_draft".
            if (itemKey.equals("submit")) {
                OperationResult saveResult = OperationServiceHelper.executeOperate("save", getModel().getDataEntityType().getName(), new DynamicObject[] {getModel().getDataEntity()}, OperateOption.create());
                if (!saveResult.isSuccess()) {
                    // 提示
                    getView().showOperationResult(saveResult);
                    return;
                }
                result = OperationServiceHelper.executeOperate("submit", "tcret_fcs_accrual_draft", new Object[] {object.get("id")}, OperateOption.create());
            } else {
                result = OperationServiceHelper.executeOperate(itemKey, "tcret_fcs_accrual_draft", new Object[] {object.get("id")}, OperateOption.create());
            }
            boolean isSuccess = result.isSuccess();
            boolean isAuditSuccess = true;
            // The worksheet's bill parameter "submitandaudit" makes a successful submit also
            // audit; a missing parameter counts as false.
            boolean isSubmitandaudit = Optional.ofNullable(ParameterReader.getBillParameter("tcret_fcs_accrual_draft")).map(e -> e.getBoolean("submitandaudit")).orElse(false);
            if (itemKey.equals("submit")) {
                if (isSuccess && isSubmitandaudit) {
                    result = OperationServiceHelper.executeOperate("audit", "tcret_fcs_accrual_draft", new Object[] {object.get("id")}, OperateOption.create());
                    isAuditSuccess = result.isSuccess();
                }
                // Example: submit succeeds and auto-audit is on but the audit fails, so no success
                // tip appears and the audit result is shown instead.
                if (isSuccess && isAuditSuccess) {
                    String msg = isSubmitandaudit ? ResManager.loadKDString("审核成功。", "AccrualDraftFormPlugin_16", "taxc-tcret", new Object[0])
                        : ResManager.loadKDString("提交成功。", "AccrualDraftFormPlugin_17", "taxc-tcret", new Object[0]);
                    getView().showSuccessNotification(msg);
                }
                if (!isSuccess || !isAuditSuccess) {
                    getView().showOperationResult(result);
                }
            } else {
                if (!isSuccess) {
                    getView().showOperationResult(result);
                } else {
                    // Within this branch unsubmit is the only key left, so it gets the revoke
                    // message.
                    String msg = itemKey.equals("audit") ? ResManager.loadKDString("审核成功。", "AccrualDraftFormPlugin_16", "taxc-tcret", new Object[0])
                        : (itemKey.equals("unaudit") ? ResManager.loadKDString("反审核成功。", "AccrualDraftFormPlugin_18", "taxc-tcret", new Object[0])
                            : ResManager.loadKDString("撤销成功。", "AccrualDraftFormPlugin_19", "taxc-tcret", new Object[0]));
                    getView().showSuccessNotification(msg);
                }
            }
            // The "refresh" flag keeps showWhileEdit from hiding buttons or showing status tips
            // while the refreshed record binds.
            getPageCache().put("refresh", "1");
            getView().invokeOperation("refresh");
        }

    }

    /**
     * 设置计提按钮状态
     *
     * @param dynamicObject
     */
    private void setBtnStatus(DynamicObject dynamicObject, String draftType) {
        // Maps stored status to the toolbar: A keeps save, recalc and submit; B shows submit and
        // audit with only unsubmit and audit enabled; C hides editing and either offers creating
        // the accrual bill or enables viewing and deleting it. A null record means nothing is
        // saved yet and shows submit only.
        if (dynamicObject != null) {
            String billstatus = dynamicObject.getString("billstatus");
            if ("A".equals(billstatus)) {
                getView().setVisible(Boolean.TRUE, new String[] {"bar_submit", "save", "recal"});
                getView().setVisible(Boolean.FALSE, new String[] {"bar_audit", "newjtd"});
                getView().setEnable(Boolean.FALSE, new String[]{"bar_unsubmit"});
                getView().setEnable(Boolean.TRUE, new String[]{"bar_submit"});
                // A status-A record with id 0 is unsaved, so submit stays hidden until it is
                // saved.
                if(dynamicObject.getLong("id") == 0){
                    getView().setVisible(Boolean.FALSE,new String[]{"bar_submit"});
                }
            }
            if ("B".equals(billstatus)) {
                getView().setVisible(Boolean.TRUE, new String[] {"bar_submit", "bar_audit"});
                getView().setVisible(Boolean.FALSE, new String[] {"save", "recal", "newjtd"});
                getView().setEnable(Boolean.FALSE, new String[]{"bar_submit","bar_unaudit"});
                getView().setEnable(Boolean.TRUE, new String[]{"bar_unsubmit","bar_audit"});
            }
            if ("C".equals(billstatus)) {
                // "generatebusinessdoc" equal to "false" means no accrual bill yet, so newjtd and
                // unaudit are enabled and view or delete disabled; otherwise the reverse holds.
                if (dynamicObject.containsProperty("generatebusinessdoc") && dynamicObject.getString("generatebusinessdoc").equals("false")) {
                    getView().setVisible(Boolean.TRUE, new String[]{"newjtd", "bar_audit"});
                    getView().setVisible(Boolean.FALSE, new String[] {"save", "recal"});
                    getView().setEnable(Boolean.TRUE, new String[]{"newjtd", "bar_unaudit"});
                    getView().setEnable(Boolean.FALSE, new String[] {"checkjtd","deletejtd","bar_audit"});
                } else {
                    getView().setVisible(Boolean.TRUE, new String[]{"newjtd"});
                    getView().setVisible(Boolean.FALSE, new String[]{"bar_audit"});
                    getView().setEnable(Boolean.TRUE, new String[]{"checkjtd", "deletejtd"});
                    getView().setEnable(Boolean.FALSE, new String[]{"newjtd"});
                }
                getView().setVisible(Boolean.FALSE, new String[] {"bar_submit"});
            }
        } else {
            getView().setVisible(Boolean.TRUE, new String[] {"bar_submit"});
            getView().setVisible(Boolean.FALSE, new String[] {"newjtd", "bar_audit"});
            getView().setEnable(Boolean.FALSE, new String[]{"bar_unsubmit"});
        }
    }

    /**
     * 打开计提单据列表
     *
     * @param orgId
     * @param taxsystem
     * @param draftBillNo
     */
    private void openProvistonBillPage(String orgId, String taxsystem, String draftBillNo) {
        // Opens the accrual bill list in a new main tab; the custom parameters mark it as opened
        // from a worksheet and pass the worksheet bill number, org, tax system and a fixed list of
        // tax type numbers for the list to filter on.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("itp_proviston_taxes");
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> hashMap = Maps.newHashMap();
        hashMap.put("isFromDraft", "true");
        hashMap.put("entitynumber", draftBillNo);
        hashMap.put("orgId", orgId);
        hashMap.put("taxsystem", taxsystem);
        hashMap.put("taxtype.number", "007,008,009,011,018,022");
        listShowParameter.setCustomParams(hashMap);
        this.getView().showForm(listShowParameter);
    }
}
