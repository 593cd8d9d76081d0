/*
 * Base form plugin for tax provision draft forms, kept in step with one draft per tax org,
 * accounting org, tax office and collection date. On creation it picks the tax org from page
 * parameters or the login org. It then checks the org, fills default accounting org and tax
 * office, and sets the "isxxwlqy" flag. Finally it either reopens the matching saved draft or
 * calculates new rows. Changing any of the four key fields reopens the form through showBillForm,
 * and the "recalc" button or operation clears "entryentity" and refills it through calcDraftData.
 * calcDraftData calls the calcDraftDetails hook, which subclasses override; the six-argument
 * overload runs the declare items through the engine and copies matching rows into the entry.
 */
package kd.taxc.tcret.formplugin.draft;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.business.serviceImpl.mutex.MutexServiceImpl;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.plugin.ProvisionDimension;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcret.business.declare.engine.impl.AbstractEngine;
import kd.taxc.tcret.business.declare.engine.impl.CcsEngineServiceImpl;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;
import kd.taxc.tcret.business.draft.DraftCalculateServiceFactory;
import kd.taxc.tcret.business.draft.DraftServiceHelpler;
import kd.taxc.tcret.common.constant.TcretDraftConstant;
import kd.taxc.tcret.common.enums.CcsTypeEnum;
import kd.taxc.tcret.common.enums.FcsTypeEnum;
import kd.taxc.tcret.common.utils.TcretSystemParamUtil;

/**
 * Registered as F7 listener for "org" and "accountorg"; all state lives in the form model fields
 * org, accountorg, taxoffice, collectiondate, isxxwlqy and entryentity.
 */
public abstract class AbstractDraftPlugin extends AbstractFormPlugin
        implements TcretDraftConstant, ProvisionDimension, BeforeF7SelectListener {
    private static Log logger = LogFactory.getLog(AbstractDraftPlugin.class);
    /**
     * Custom parameters copied into the model on creation, in this order; a non-null "org" here
     * overwrites the default chosen by setTaxOrg.
     */
    private List<String> paramKeys = Arrays.asList("org", "accountorg", "taxoffice", "collectiondate", "isxxwlqy");

    /**
     * Registration-type codes; getXxwlqyDate returns an empty period when the tax main record's
     * registertype is one of these.
     */
    private static final Set<String> GTGSH = new LinkedHashSet<>(Arrays.asList("410", "411", "412", "413"));
    /**
     * Fixed key-to-id map handed unchanged to abstractEngine.addXgm in getDataByRunEngine.
     */
    private static final Map<String, Long> itemMap = new HashMap<>();
    static {
        itemMap.put("xgmnsr", 789806550519688192L);
        itemMap.put("gtgsh", 1381170168142543875L);
        itemMap.put("xxwlqy", 1381170168142542852L);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The show parameters are read before setTaxOrg so that parameters passed by showBillForm
        // or loadData can overwrite its default.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        setTaxOrg();
        for (String paramKey : paramKeys) {
            // Null parameters are skipped, so a missing "org" leaves the value from setTaxOrg in
            // place.
            if (params.get(paramKey) != null) {
                this.getModel().setValue(paramKey, params.get(paramKey));
            }
        }

        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("org");
        if (taxOrg == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先选择税务组织。", "FcsDraftPlugin_1", "taxc-tcret"));
            return;
        }

        // A true result clears org and stops creation, so no defaults or rows are produced for
        // that org.
        if (checkTaxOrgEnable(taxOrg.getLong("id"))) {
            this.getModel().setValue("org", null);
            return;
        }

        // checkPlan returns true when the draft check fails; it has already cleared accountorg and
        // taxoffice, so nothing more is loaded.
        if (checkPlan(this.getBaseTaxCategory(), taxOrg)) {
            return;
        }

        // Defaults are filled only when the caller did not pass an accounting org, so values
        // carried over by showBillForm are kept.
        if (params.get("accountorg") == null) {
            setBaseField();
        }

        // The flag is set before loadData because loadData forwards it to an existing draft and
        // the calculation reads it.
        setXxwlqy();
        loadData();
    }

    /**
     * 纳税人已停用时不允许生成计提底稿
     */
    private boolean checkTaxOrgEnable(long orgid) {
        return OrgCheckUtil.orgEnable(this.getView(), orgid, true);
    }

    /**
     * Skipped for the ccs draft entity or when no tax office is set. Otherwise, it expects org to
     * be set and refreshes the small/micro flag from the declare items.
     */
    private void setXxwlqy() {
        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("org");
        DynamicObject taxoffice = (DynamicObject) this.getModel().getValue("taxoffice");

        // The ccs draft has no small/micro flag, and without a tax office no declare items can be
        // queried. org is read without a null check, so callers must have set it.
        if (!"tcret_ccs_taxdraft".equals(this.getEntityName()) && taxoffice != null) {
            DynamicObjectCollection items = getItems(taxOrg.getLong("id"), taxoffice.getLong("id"),
                    (Date) this.getModel().getValue("collectiondate"));
            refreshXxwlqy(items);
        }

    }

    private void setTaxOrg() {
        // 获取页面传过来的税务组织id
        Object selectOrgId = this.getView().getFormShowParameter().getCustomParams().get("SELECT_ORG_ID");
        // An org passed by the opening page wins; the login org is used only when the service
        // reports success and says it is a taxpayer.
        if (Objects.nonNull(selectOrgId)) {
            this.getModel().setValue("org", selectOrgId);
        } else {
            // 获取当前登录组织
            long orgId = RequestContext.get().getOrgId();
            // 判断组织是否是纳税人
            TaxResult<Boolean> taxcMainByOrgIdAndIsTaxpayer =
                    TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgId);
            if (taxcMainByOrgIdAndIsTaxpayer.isSuccess() && taxcMainByOrgIdAndIsTaxpayer.getData()) {
                this.getModel().setValue("org", orgId);
            }
        }
    }

    // 税务组织保持可编辑
    @Override
    public void afterBindData(EventObject e) {
        this.getView().setEnable(true, "org");
    }

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit taxorgEdit = this.getView().getControl("org");
        BasedataEdit accountorgEdit = this.getView().getControl("accountorg");
        // Both fields share this plugin as listener; beforeF7Select tells them apart by property
        // name.
        taxorgEdit.addBeforeF7SelectListener(this);
        accountorgEdit.addBeforeF7SelectListener(this);
        // Clicks on these toolbar items reach itemClick; only "recalc" is handled there.
        addItemClickListeners("recalc", "save");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change-set entry is read, so the value is that of the first changed row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // A cleared org (null) skips all checks, which also keeps the setValue("org", null) below
        // from re-entering this branch.
        if ("org".equals(name) && newValue != null) {
            if (this.checkTaxOrgEnable(((DynamicObject) newValue).getLong("id"))) {
                this.getModel().setValue("org", null);
                return;
            }

            if (checkPlan(this.getBaseTaxCategory(), (DynamicObject) newValue)) {
                return;
            }
            // Defaults for the new org are filled before showBillForm so the lookup uses them; if
            // any key field is still empty, showBillForm only shows a notice.
            setBaseField();
            showBillForm();
        }

        // Any change of a key field reopens the page on the draft that matches the new
        // combination, or on a new one.
        if ("accountorg".equals(name) || "taxoffice".equals(name) || "collectiondate".equals(name)) {
            showBillForm();
        }

        if ("isxxwlqy".equals(name)) {
            // Recalculation for the new flag runs as the "recalc" operation and is handled in
            // afterDoOperation.
            this.getView().invokeOperation("recalc");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // The accounting org list is limited to enabled orgs related to the chosen tax org;
        // without a tax org the dropdown is cancelled.
        if ("accountorg".equals(name)) {
            Object org = this.getModel().getValue("org");
            if (Objects.isNull(org)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请先录入税务组织。", "FcsDraftPlugin_0", "taxc-tcret"));
                evt.setCancel(true);
                return;
            }
            long taxOrgId = ((DynamicObject) org).getLong("id");
            // The helper result is cast to a list of ids, which becomes an "in" filter on id.
            List<Long> ids = (List<Long>) OrgRelationDataServiceHelper.getAccountingOrgIdByTaxcOrgId(taxOrgId).getData();
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter accountOrgFilter = new QFilter("id", "in", ids);
            evt.setCustomQFilters(Arrays.asList(enableFilter, accountOrgFilter));
        }

        if ("taxoffice".equals(name)) {
            Object org = this.getModel().getValue("org");
            // Tax office selection only requires a tax org; no extra filter is set.
            if (Objects.isNull(org)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请先录入税务组织。", "FcsDraftPlugin_0", "taxc-tcret"));
                evt.setCancel(true);
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Save and submit are cancelled while the entry has no rows, so an empty draft is never
        // stored.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            // 检查计提底稿不能为空
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            if (entryentity.size() <= 0) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("计税底稿不能为空。", "FcsDraftPlugin_6", "taxc-tcret"));
                args.setCancel(true);
            }
        }

        if ("delete".equals(operateKey)) {
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // Reached when propertyChanged invokes "recalc". Here rows are cleared only after the key
        // fields pass, so a failed check keeps the old rows.
        if ("recalc".equals(operateKey)) {
            DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("org");
            DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("accountorg");
            DynamicObject taxoffice = (DynamicObject) this.getModel().getValue("taxoffice");
            Date collectionDate = (Date) this.getModel().getValue("collectiondate");
            if (checkMustField(taxOrg, accountOrg, taxoffice, collectionDate)) {
                return;
            }
            DynamicObjectCollection entryentity = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            entryentity.clear();
            calcDraftData(taxOrg, taxoffice.getLong("id"), collectionDate);
            // The whole view is refreshed, unlike itemClick which refreshes only the entry.
            this.getView().updateView();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("recalc".equals(itemKey)) {
            // Rows are cleared before the key fields are checked, so a failed check leaves the
            // grid empty.
            DynamicObjectCollection entryentity = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            entryentity.clear();
            DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("org");
            DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("accountorg");
            DynamicObject taxoffice = (DynamicObject) this.getModel().getValue("taxoffice");
            Date collectionDate = (Date) this.getModel().getValue("collectiondate");
            if (checkMustField(taxOrg, accountOrg, taxoffice, collectionDate)) {
                return;
            }
            calcDraftData(taxOrg, taxoffice.getLong("id"), collectionDate);
            this.getView().updateView("entryentity");
        }
    }

    private void showBillForm() {
        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("org");
        DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("accountorg");
        DynamicObject taxoffice = (DynamicObject) this.getModel().getValue("taxoffice");
        Date collectionDate = (Date) this.getModel().getValue("collectiondate");
        // A missing key field shows its notice and the current page stays as it is.
        if (checkMustField(taxOrg, accountOrg, taxoffice, collectionDate)) {
            return;
        }

        Long orgId = taxOrg.getLong("id");
        Long accountOrgId = accountOrg.getLong("id");
        Long taxofficeId = taxoffice.getLong("id");
        // Looks up a saved draft of this entity for exactly these four keys.
        DynamicObject draftObject = DraftServiceHelpler.queryDraft(this.getEntityName(), orgId, accountOrgId,
                taxofficeId, collectionDate);

        // Ids, not objects, are passed; afterCreateNewData copies them back into the model through
        // paramKeys.
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("org", orgId);
        customParams.put("accountorg", accountOrgId);
        customParams.put("taxoffice", taxofficeId);
        customParams.put("collectiondate", collectionDate);

        // Only non-ccs drafts carry the small/micro flag into the reopened page.
        if (!"tcret_ccs_taxdraft".equals(this.getEntityName())) {
            customParams.put("isxxwlqy", this.getModel().getValue("isxxwlqy"));
        }

        // An existing draft is opened in edit mode inside the current form; otherwise the lock
        // held for the current record id is released and a new draft is opened in add mode.
        if (draftObject != null) {
            Long pkId = draftObject.getLong("id");
            PageShowCommon.showBill(ShowType.InCurrentForm, this.getEntityName(), pkId, this.getView(), customParams,
                    OperationStatus.EDIT);
        } else {
            releaseMutex();
            PageShowCommon.showBill(ShowType.InCurrentForm, this.getEntityName(), null, this.getView(), customParams,
                    OperationStatus.ADDNEW);
        }
    }

    /**
     * 校验不通过时禁用核算组织，并清空核算组织和税务机关
     */
    private boolean checkPlan(Long category, DynamicObject taxOrg) {
        // Returns true when DraftServiceHelpler.check rejects the org for this category. The
        // accounting org is then disabled and both dependent fields are cleared so no lookup runs
        // on stale values.
        if (!DraftServiceHelpler.check(this.getView(), taxOrg.getLong("id"), category)) {
            this.getView().setEnable(false, "accountorg");
            this.getModel().setValue("accountorg", null);
            this.getModel().setValue("taxoffice", null);
            return true;
        }
        // A passing check re-enables accountorg, undoing an earlier failure.
        this.getView().setEnable(true, "accountorg");
        return false;
    }

    private void setBaseField() {
        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("org");
        // 设置核算组织默认值
        long taxOrgId = taxOrg.getLong("id");
        // Fetches the accounting orgs related to the tax org; the result map carries the list
        // under "data".
        Map<String, Object> orgRelationAccountToTax =
                OrgRelationDataServiceHelper.getOrgRelationTaxToAccount(taxOrgId, true);
        List<HashMap<String, Object>> orglist = (List<HashMap<String, Object>>) orgRelationAccountToTax.get("data");
        if (!CollectionUtils.isEmpty(orglist)) {
            Optional<HashMap<String, Object>> first =
                    orglist.stream().filter(o -> (Boolean) o.get("isDefault")).findFirst();
            if (first.isPresent()) {
                HashMap<String, Object> orgObj = first.get();
                this.getModel().setValue("accountorg", orgObj.get("orgId"));
            } else {
                this.getModel().setValue("accountorg", orglist.get(0).get("orgId"));
            }
        } else {
            // 表示没有核算组织录入时默认带出税务组织
            List<?> list = OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList(taxOrgId), "10");
            if (ObjectUtils.isEmpty(list)) {
                return;
            }
            this.getModel().setValue("accountorg", taxOrgId);
        }
        // 设置税务机关默认值
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(taxOrgId);
        // The tax office comes from the org's tax main record, read through the "taxoffice.id"
        // path.
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            this.getModel().setValue("taxoffice", result.getData().getLong("taxoffice.id"));
        }
        // Marks the defaults as not changed, so filling them does not count as an unsaved user
        // edit.
        this.getModel().setDataChanged(false);
    }

    private void loadData() {
        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("org");
        DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("accountorg");
        DynamicObject taxoffice = (DynamicObject) this.getModel().getValue("taxoffice");
        Date collectionDate = (Date) this.getModel().getValue("collectiondate");
        // With any key field missing the entry is emptied, so no rows remain from another
        // combination.
        if (checkMustField(taxOrg, accountOrg, taxoffice, collectionDate)) {
            this.getModel().deleteEntryData("entryentity");
            return;
        }

        Long orgId = taxOrg.getLong("id");
        Long accountOrgId = accountOrg.getLong("id");
        Long taxofficeId = taxoffice.getLong("id");
        DynamicObject draftObject = DraftServiceHelpler.queryDraft(this.getEntityName(), orgId, accountOrgId,
                taxofficeId, collectionDate);
        // A saved draft for these keys replaces the current page in edit mode; here the full
        // objects, not ids, are passed as parameters.
        if (draftObject != null) {
            Long pkId = draftObject.getLong("id");
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("org", taxOrg);
            customParams.put("accountorg", accountOrg);
            customParams.put("taxoffice", taxoffice);
            customParams.put("collectiondate", collectionDate);

            if (!"tcret_ccs_taxdraft".equals(this.getEntityName())) {
                customParams.put("isxxwlqy", this.getModel().getValue("isxxwlqy"));
            }

            PageShowCommon.showBill(ShowType.InCurrentForm, this.getEntityName(), pkId, this.getView(), customParams,
                    OperationStatus.EDIT);
        } else {
            // No saved draft: rows are calculated into the new record currently on screen.
            calcDraftData(taxOrg, taxofficeId, collectionDate);
        }
    }

    private boolean checkMustField(DynamicObject taxOrg, DynamicObject accountOrg, DynamicObject taxoffice,
                                   Date collectionDate) {
        // Checks run in the order tax org, accounting org, tax office, collection date; only the
        // first missing one is reported and true means "stop".
        if (taxOrg == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先录入税务组织。", "FcsDraftPlugin_0", "taxc-tcret"));

            return true;
        }
        if (accountOrg == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先录入核算组织。", "FcsDraftPlugin_3", "taxc-tcret"));
            return true;
        }
        if (taxoffice == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先录入税务机关。", "FcsDraftPlugin_4", "taxc-tcret"));
            return true;
        }
        if (collectionDate == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先录入采集时间。", "FcsDraftPlugin_5", "taxc-tcret"));
            return true;
        }
        return false;
    }

    private void calcDraftData(DynamicObject taxOrg, Long taxofficeId, Date collectionDate) {
        // Rows are written straight into the model's data entity, so callers refresh the view
        // afterwards to show them.
        DynamicObject draftObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection detailList = draftObj.getDynamicObjectCollection("entryentity");

        // Clearing here makes recalculation replace rows rather than append, whichever caller got
        // here.
        detailList.clear();
        long start = System.currentTimeMillis();
        // Dispatches to the hook subclasses override; the base version adds nothing, so the entry
        // stays empty. The elapsed milliseconds are logged.
        calcDraftDetails(draftObj, taxOrg, taxofficeId, collectionDate);
        long end = System.currentTimeMillis();
        logger.info("计算计提底稿明细成功，耗时：" + (end - start));
    }

    /**
     * 各插件实现
     */
    public void calcDraftDetails(DynamicObject draftObj, DynamicObject taxorg, Long taxofficeId, Date collectionDate) {

    }

    /**
     * Shared calculation for subclasses: taxtype selects the declare items and selectField lists
     * the fields copied into each row.
     */
    void calcDraftDetails(DynamicObject draftObj, DynamicObject taxorg, Long taxofficeId, Date collectionDate,
                          String taxtype, String selectField) {
        long orgid = taxorg.getLong("id");
        DynamicObjectCollection items = getItems(orgid, taxofficeId, collectionDate);
        // A taxtype starting with "ccs" keeps every item whose taxtype starts with "ccs"; any
        // other taxtype needs an exact match. For "ccs01", items "ccs01" and "ccs02" both pass.
        List<DynamicObject> priceItems = items.stream()
                .filter(e -> taxtype.startsWith("ccs") ? e.getString("taxtype").startsWith("ccs")
                        : taxtype.equals(e.getString("taxtype")))
                .collect(Collectors.toList());
        // No matching declare item means no rows; the entry stays as calcDraftData cleared it.
        if (CollectionUtils.isEmpty(priceItems)) {
            return;
        }

        // The flag is passed as an empty string for ccs tax types, which have no such field.
        String isxxwlqy = "";
        if (!taxtype.startsWith("ccs")) {
            isxxwlqy = (String) this.getModel().getValue("isxxwlqy");
        }

        List<DynamicObject> sourceDetailList =
                DraftServiceHelpler.getDataByRunEngine(priceItems, this.getEntityName(), orgid, taxofficeId, collectionDate, taxtype,isxxwlqy);
        DynamicObjectCollection detailList = draftObj.getDynamicObjectCollection("entryentity");
        // The draft's accounting org must be set; callers reach here only after checkMustField has
        // passed.
        Long accountOrgId = draftObj.getDynamicObject("accountorg").getLong("id");
        setValue(detailList, accountOrgId, sourceDetailList, selectField, taxtype);
    }

    protected void setValue(DynamicObjectCollection detailList, Long accountOrgId, List<DynamicObject> sourceDetailList,
                            String selectField, String taxtype) {
        // 重新按核算组织过滤
        List<DynamicObject> enableData = sourceDetailList.stream()
                .filter(e -> accountOrgId.equals(e.getDynamicObject("sourceid").getLong("accountorg.id")))
                .collect(Collectors.toList());

        // One currency object is fetched once and set on every new row.
        DynamicObject currency = DraftServiceHelpler.getCurrency();
        for (DynamicObject dynamicObject : enableData) {
            DynamicObject detail = detailList.addNew();
            // selectField is split on commas and each named field is copied as is, so each name
            // must exist on both the source row and the entry row.
            for (String field : selectField.split(",")) {
                detail.set(field, dynamicObject.get(field));
            }

            detail.set("currency", currency);
            detail.set("paidtaxes", BigDecimal.ZERO);
            // ybtse is the payable minus the relief amount of the copied row; with currentpayable
            // 100 and currentjmamount 30 it is 70, and paidtaxes starts at zero.
            detail.set("ybtse",
                    detail.getBigDecimal("currentpayable").subtract(detail.getBigDecimal("currentjmamount")));
        }
    }

    private DynamicObjectCollection getItems(Long orgid, Long taxofficeId, Date collectionDate) {
        // The declare item query takes string values: the org and tax office ids as text and the
        // collection date formatted by DateUtils.
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("orgid", String.valueOf(orgid));
        customParams.put("taxoffice", String.valueOf(taxofficeId));
        customParams.put("declaremonth", DateUtils.format(collectionDate));
        // The provider, and with it the declare item list service, is chosen by the entity name of
        // this form.
        ServiceProvider serviceProvider = DraftCalculateServiceFactory.getProviderServiceMap(this.getEntityName());
        return serviceProvider.createDeclareItemListService().queryList(customParams);
    }

    private List<DynamicObject> getDataByRunEngine(List<DynamicObject> items, Long orgid, Long taxofficeId,
                                                   Date collectionDate, String taxtype) {

        // One engine chosen by entity name serves non-ccs items; ccs items always use a separately
        // created CcsEngineServiceImpl.
        AbstractEngine abstractEngine = DraftCalculateServiceFactory.getService(this.getEntityName());
        CcsEngineServiceImpl ccsEngineServiceImpl = new CcsEngineServiceImpl();
        List<DynamicObject> detailList = new ArrayList<>(8);
        DynamicObject taxorg = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(orgid).getData();
        Boolean changeEffectCurrentMonth = TcretSystemParamUtil.getChangeEffectCurrentMonth(orgid);

        for (DynamicObject item : items) {
            Date skssqq = item.getDate("skssqq");
            Date skssqz = item.getDate("skssqz");
            String itemTaxtype = item.getString("taxtype");

            String reliefPolicyType = TaxBaseDataUtils.getReliefPolicyType(orgid, skssqq, skssqz, true);

            // Each declare item becomes one engine model covering its own tax period, keyed by the
            // tax org id.
            EngineModel model = new EngineModel(taxorg.getString("id"), DateUtils.format(skssqq),
                    DateUtils.format(skssqz));
            String taxlimit = item.getString("taxlimit");
            model.addCustom("taxlimit", taxlimit);
            model.addCustom("declaremonth", collectionDate);
            model.addCustom("taxoffice", String.valueOf(taxofficeId));
            // A zero sbbid is passed, so the engine query is not tied to a stored return.
            model.addCustom("sbbid", 0L);
            model.addCustom("changeeffectcurrentmonth", changeEffectCurrentMonth);


            DynamicObject[] sourceObjects = itemTaxtype.startsWith("ccs")
                    ? ccsEngineServiceImpl.queryData(model, CcsTypeEnum.getByTaxType(itemTaxtype))
                    : abstractEngine.queryData(model, FcsTypeEnum.getByTaxType(taxtype));

            List<DynamicObject> dynamicObjects = new ArrayList<>();
            List<DynamicObject> originalList = new ArrayList<>();

            for (DynamicObject sourceObject : sourceObjects) {
                // 转化为计算计提金额、应纳税额等的实体

                List<DynamicObject> dynamicObjectList =  itemTaxtype.startsWith("ccs")
                        ? Collections.singletonList(ccsEngineServiceImpl.initialObj(sourceObject, CcsTypeEnum.getByTaxType(itemTaxtype), model))
                        : abstractEngine.initialObj(taxorg, sourceObject, FcsTypeEnum.getByTaxType(taxtype), model);
                // Null conversion results are skipped. For non-ccs tax types each row records its
                // source object, which setValue later uses to filter by accounting org.
                if (null != dynamicObjectList) {
                    if (!taxtype.startsWith("ccs")) {
                        dynamicObjectList.forEach(d -> d.set("sourceid", sourceObject));
                    }
                    dynamicObjects.addAll(dynamicObjectList);
                    // Both lists start with the same rows; addXgm receives only dynamicObjects,
                    // and only originalList is returned.
                    originalList.addAll(dynamicObjectList);
                }
            }

            if (!itemTaxtype.startsWith("ccs")) {
                // A flag of "1" forces the "xxwlqy" policy. The else case applies only when the
                // flag is "0" or "" and the looked-up policy is "xxwlqy"; every other case, null
                // flag included, uses the looked-up policy.
                if ("1".equals(this.getModel().getValue("isxxwlqy"))) {
                    model.addCustom("reliefPolicy", "xxwlqy");
                } else if (!"0".equals(this.getModel().getValue("isxxwlqy"))
                        && !"".equals(this.getModel().getValue("isxxwlqy")) || !"xxwlqy".equals(reliefPolicyType)) {
                    model.addCustom("reliefPolicy", reliefPolicyType);
                } else {
                    model.addCustom("reliefPolicy", "");
                }

                // 追加减免明细，并把减免额汇总到原明细
                abstractEngine.addXgm(model, dynamicObjects, FcsTypeEnum.getByTaxType(taxtype), itemMap);
                // Rows marked isxgm are grouped by org, number and formatted period start and end,
                // the same key built for each original row below.
                Map<String, List<DynamicObject>> isxgm = dynamicObjects.stream()
                        .filter(e -> e.getBoolean("isxgm")).collect(Collectors.groupingBy(e -> e.getString("org")
                                + e.getString("number") + DateUtils.format(e.getDate("skssqq"))
                                + DateUtils.format(e.getDate("skssqz"))));

                for (DynamicObject object : originalList) {
                    List<DynamicObject> dynamicObjectList = isxgm.get(object.getString("org") + object.getString("number")
                            + DateUtils.format(object.getDate("skssqq")) + DateUtils.format(object.getDate("skssqz")));
                    if (!CollectionUtils.isEmpty(dynamicObjectList)) {
                        BigDecimal sumCurrentjmamount = dynamicObjectList.stream()
                                .map(d -> d.getBigDecimal("currentjmamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        // Relief amounts of matching isxgm rows are added to the original row's
                        // relief amount; an original 10 with matches of 5 and 3 becomes 18.
                        object.set("currentjmamount", object.getBigDecimal("currentjmamount").add(sumCurrentjmamount));
                    }
                }
            }

            detailList.addAll(originalList);
        }

        return detailList;
    }

    /**
     * 释放互斥锁
     */
    private void releaseMutex() {
        // Releases the "modify" lock held by the current user on the current record id before a
        // new draft is opened in its place.
        MutexServiceImpl.releaseMutexLocks(String.valueOf(this.getModel().getValue("id")), "modify", RequestContext.get().getCurrUserId());
    }

    /**
     * 获取业务表单
     *
     * @return 业务表单
     */
    protected String getEntityName() {
        // The entity id picks the provider and engine and is compared with "tcret_ccs_taxdraft" to
        // tell the ccs draft apart.
        return this.getView().getEntityId();
    }

    private void refreshXxwlqy(List<DynamicObject> declareQueryCollection) {
        // 无申报项目时信息网络企业不可编辑

        if (declareQueryCollection.size() > 0) {
            // Only runs when declare items exist; with none, the flag is disabled and its value
            // left unchanged.
            DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("org");
            String orgId = taxOrg.getString("id");

            DynamicObject taxMainInfo = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgId)).getData();
            // No tax main record: the flag is forced to "0" and locked.
            if (null == taxMainInfo) {
                this.getModel().setValue("isxxwlqy", "0");
                this.getView().setEnable(Boolean.FALSE, new String[]{"isxxwlqy"});
                return;
            }

            int year = DateUtils.getYearOfDate((Date) this.getModel().getValue("collectiondate"));
            int registerYear = DateUtils.getYearOfDate(taxMainInfo.getDate("registertime"));
            // When the collection date falls in the registration year or earlier, the flag is
            // editable and derived from the tax main record alone: "1" when the check says "1",
            // otherwise "0".
            if (year <= registerYear) {
                this.getView().setEnable(Boolean.TRUE, "isxxwlqy");
                String result = TaxBaseDataUtils.checkXxwlqyByTaxMainInfo(taxMainInfo);
                if ("1".equals(result)) {
                    this.getModel().setValue("isxxwlqy", "1");
                } else {
                    this.getModel().setValue("isxxwlqy", "0");
                }
                return;
            }

            // Otherwise the helper gives a period. If it has one, the flag is editable and comes
            // from queryQysdsXxwlqy for that period and the org's change record; a result other
            // than "1" or "0" clears it to null.
            HashMap<String, Date> xxwlqyDate = DraftServiceHelpler.getXxwlqyDate(declareQueryCollection, taxMainInfo, (DynamicObject) this.getModel().getValue("org"));
            if (!xxwlqyDate.isEmpty()) {
                Date skssqq = xxwlqyDate.get("skssqq");
                Date skssqz = xxwlqyDate.get("skssqz");
                this.getView().setEnable(Boolean.TRUE, "isxxwlqy");
                DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgId, skssqq, skssqz);
                String xxwlqy = TaxBaseDataUtils.queryQysdsXxwlqy(Long.valueOf(orgId), skssqq, skssqz, dynamicObject, taxMainInfo);
                if ("1".equals(xxwlqy)) {
                    this.getModel().setValue("isxxwlqy", "1");
                } else if ("0".equals(xxwlqy)) {
                    this.getModel().setValue("isxxwlqy", "0");
                } else {
                    this.getModel().setValue("isxxwlqy", null);
                }
                return;
            } else {
                // No period from the helper: the flag is forced to "0" and locked.
                this.getModel().setValue("isxxwlqy", "0");
                this.getView().setEnable(Boolean.FALSE, new String[]{"isxxwlqy"});
            }

        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"isxxwlqy"});
        }


    }


    /**
     * Spans the items from the earliest skssqq to the latest skssqz; the list must not be empty,
     * because the first item seeds both bounds.
     */
    private HashMap<String, Date> getXxwlqyDate(List<DynamicObject> declareQueryCollection, DynamicObject taxMainInfo) {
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
        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("org");
        String orgId = taxOrg.getString("id");
        DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgId, start, end);
        // A period is returned only when a change record exists for that span, its taxpayertype is
        // "ybnsr" and the registration type is not in GTGSH. A missing tax main record, even after
        // the query, gives an empty registertype.
        if (dynamicObject != null) {
            String taxpayertype = dynamicObject.getString("taxpayertype");
            if (taxMainInfo == null) {
                taxMainInfo = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(orgId)).getData();
            }

            String registertype = (taxMainInfo != null) ? taxMainInfo.getString("registertype.number") : "";
            if ("ybnsr".equals(taxpayertype) && !GTGSH.contains(registertype)) {
                HashMap<String, Date> map = new HashMap<>();
                map.put("skssqq", start);
                map.put("skssqz", end);
                return map;
            }
        }
        return new HashMap<String, Date>();
    }
}
