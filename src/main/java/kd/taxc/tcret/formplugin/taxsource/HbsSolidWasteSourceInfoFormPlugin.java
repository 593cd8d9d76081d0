/*
 * Drives an entry grid where a tax organization and month are picked and one row is prepared per
 * matching pollution source item. Rows come from pollution base data or from earlier staged rows,
 * and cells are recomputed as they change. The save button runs a chain of row checks that collect
 * messages into one map, writes rows to the main table and removes staging for the same org and
 * month in one transaction. The staging button replaces the staged header and rows for that pair.
 * The disPlayName field is filled before the checks read it, and the page cache keys "close" and
 * "code_close" steer the close flow.
 */
package kd.taxc.tcret.formplugin.taxsource;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxorg.TaxNameUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Serves as both form plugin and F7 listener; the listener side is attached only to the taxorg
 * field.
 */
public class HbsSolidWasteSourceInfoFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Main table: written on save and queried for duplicates, previous-month values and the latest
     * saved month.
     */
    private final static String TDM_SOLID_WASTE_INFO = "tdm_solid_waste_info";
    /**
     * Staging row entity; its header entity, tdm_solidwaste_tp, is referenced by literal and keyed
     * by org and first day of month.
     */
    private final static String TDM_SOLIDWASTE_INFO_TP = "tdm_solidwaste_info_tp";
    /**
     * Toolbar item keys matched in itemClick.
     */
    private final static String SAVE = "save";
    private final static String QUIT = "quit";
    private final static String TEMPORARYSTORAGE = "temporarystorage";
    /**
     * Header field keys on the form, and org/month field keys on the stored entities.
     */
    private final static String TAX_MONTH = "taxmonth";
    private final static String TAX_ORG = "taxorg";
    private final static  String ORG_ID = "orgid";
    private final static String ORG = "org";
    private final static String MONTH = "month";
    /**
     * Fields that must be non-null in every row; read by checkMustInput.
     */
    private static final Set<String> mustInputs = new HashSet<>(Arrays.asList("bydtfwcsl", "wrwpfl", "dwse", "ynse", "bqybtse"));
    /**
     * Fields that checkBigThanZero rejects when below zero; zero itself passes.
     */
    private  static  final Set<String> largeZeros=new HashSet<>(Arrays.asList("bydtfwcsl","bygtfwccl","bygtfwczl","bygtfwzhlyl","wrwpfl","bqyjse"));
    /**
     * Fields that checkLessGtfwcsl requires to be no greater than bydtfwcsl in the same row.
     */
    private  static  final Set<String> LessGtfwcsl=new HashSet<>(Arrays.asList("bygtfwccl","bygtfwczl","bygtfwzhlyl"));
    //字段中文名称
    private Map<String, String> disPlayName = new HashMap<>(32);
    /**
     * Hooks toolbar "toolbara" so itemClick fires, and registers this plugin on taxorg so
     * beforeF7Select can narrow the selectable orgs.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbara");
        BasedataEdit base = this.getView().getControl("taxorg");
        base.addBeforeF7SelectListener(this);
    }

    /**
     * Passes the event to OrgUtils with no extra conditions, so only its default org filtering
     * applies.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        OrgUtils.addFilterByConditionBeforeF7Select(event, this.getView(), null, null, null);
    }

    /**
     * Chooses the start-up mode from custom params: no orgid clears the grid, "batchnew" proposes
     * the next month and loads base data, "temporarystorage" reloads staged rows. With an orgid
     * and any other status, nothing is filled.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object orgId = customParams.get(ORG_ID);
        // status falls back to statusTest only when status is absent; itemClick, confirmCallBack
        // and closeView repeat this rule.
        Object status = customParams.get("status") == null ? customParams.get("statusTest") : customParams.get("status");
        if (orgId == null) {
            this.getModel().deleteEntryData("entryentity");
            return;
        } else {
            if (status != null && status.equals("batchnew")) {
                // 批量创建时需要判断所选的组织属期暂存表中是否已有数据，如果有不可创建。
                Date taxMonth = getTaxMonth(orgId);
                QFilter orgFilter = new QFilter(ORG, "=", Long.valueOf(orgId.toString()));
                // Staging headers store the first day of the month, so the filter normalizes the
                // same way; any day of a month matches that month's header.
                QFilter taxPeriodFilter = new QFilter(MONTH, "=", DateUtils.getFirstDateOfMonth(taxMonth));
                DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tdm_solidwaste_tp", "org,month", new QFilter[]{orgFilter, taxPeriodFilter});
                // An existing staging header blocks a new batch; org and month are still shown so
                // the user sees which pair is taken, but the grid stays empty.
                if (dynamicObjectCollection.size() != 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前组织属期已存在暂存数据，请切换组织属期或编辑暂存数据", "HbsSolidWasteSourceInfoFormPlugin_0", "taxc-tcret", new Object[0]));
                    this.getModel().setValue(TAX_ORG, orgId);
                    getModel().setValue(TAX_MONTH, getTaxMonth(orgId));
                    this.getModel().deleteEntryData("entryentity");
                } else {
                    this.getModel().setValue(TAX_ORG, orgId);
                    getModel().setValue("taxmonth", getTaxMonth(orgId));
                    // Fills the grid from base data that has no main-table record yet for this org
                    // and month.
                    showListData(orgId, taxMonth);
                }
            } else if (status != null && status.equals("temporarystorage")) {
                // The month comes from custom params as-is; showTpListData parses it from its
                // string form.
                Object taxMonth = customParams.get(MONTH);
                Object pkid = customParams.get("pkid");
                this.getModel().setValue(TAX_ORG, orgId);
                this.getModel().setValue(TAX_MONTH, taxMonth);
                // Org and month are locked so the reloaded rows stay tied to the pair they were
                // staged under.
                this.getView().setEnable(false, TAX_ORG);
                this.getView().setEnable(false, TAX_MONTH);
                showTpListData(orgId, taxMonth, pkid);
            }
        }
    }
    /**
     * Runs the license check before data is bound, so an unlicensed org is cleared before the form
     * shows.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.afterBindData(e);
        checkLicense();
    }

    /**
     * 校验许可，未授权时清空税务组织
     */
    private boolean checkLicense() {
        // With no org set there is nothing to check and false is returned.
        DynamicObject org = (DynamicObject) this.getModel().getValue("taxorg");
        if (org != null) {
            Long orgid = org.getLong("id");
            // A true result from the check is treated as not authorized: the org is cleared and
            // true returned.
            boolean notAuthorize = LicenseCheckServiceHelper.check(orgid, getView(), "tcret");
            if(notAuthorize){
                getModel().setValue("taxorg", null);
            }
            return notAuthorize;
        }
        return false;
    }

    /**
     * The three item keys are tested by separate ifs; each branch returns or finishes on its own.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object status = customParams.get("status") == null ? customParams.get("statusTest") : customParams.get("status");
        // Save order: org audit check, empty-grid check, display names, row checks, then
        // persistence.
        if (SAVE.equals(itemKey)) {
            //判断组织是否审核
            DynamicObject taxorgCheck = (DynamicObject) this.getModel().getValue("taxorg");
            // The audit check runs only when an org is set.
            if (taxorgCheck != null) {
                if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(taxorgCheck.getLong("id")).isSuccess()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "HbsSolidWasteSourceInfoFormPlugin_1", "taxc-tcret", new Object[0]));
                    return;
                }
            }
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // Stopping here also keeps getDisplayName from reading the first row of an empty grid.
            if (CollectionUtils.isEmpty(entryentity)) {
                this.getView().showTipNotification(ResManager.loadKDString("没有数据需要保存", "HbsSolidWasteSourceInfoFormPlugin_2", "taxc-tcret", new Object[0]));
                return;
            }
            // Refreshed on each save because the check methods read this field rather than take it
            // as a parameter.
            disPlayName = getDisplayName(entryentity);
            // Keyed by row seq; each list starts with a row-prefixed message (see putMsg).
            Map<String, List<String>> errorsMsg = new HashMap<>(32);
            UnaryOperator<DynamicObjectCollection> p1 = objects -> checkMustInput(objects, errorsMsg);
            UnaryOperator<DynamicObjectCollection> p2 = objects -> checkBigThanZero(objects, errorsMsg);
            UnaryOperator<DynamicObjectCollection> p3 = objects -> checkLessGtfwcsl(objects, errorsMsg);
            UnaryOperator<DynamicObjectCollection> p4 = objects -> checkLessWrwpfl(objects, errorsMsg);
            UnaryOperator<DynamicObjectCollection> p5 = objects -> checkMoreBygtfwzhlyl(objects, errorsMsg);
            UnaryOperator<DynamicObjectCollection> p6 = objects -> checkUnique(objects, errorsMsg);
            // Each step returns its input unchanged, so all six checks run on every row and
            // messages pile up instead of stopping at the first failure; e.g. a row with null dwse
            // and bygtfwccl above bydtfwcsl gets two messages in its list.
            Function<DynamicObjectCollection, DynamicObjectCollection> checkFunction = p1.andThen(p2).andThen(p3).andThen(p4).andThen(p5).andThen(p6);
            checkFunction.apply(entryentity);
            if (!errorsMsg.isEmpty()) {
                // Messages of one row are joined by line breaks; the row blocks follow in the
                // map's iteration order.
                String collect = errorsMsg.entrySet().stream().map(s -> s.getValue().stream().collect(Collectors.joining("\r\n"))).collect(Collectors.joining());
                this.getView().showErrorNotification(collect);
                return;
            } else {
                // The main-table save and the staging deletes commit together; any exception marks
                // rollback and is rethrown wrapped, so neither half is kept.
                try (TXHandle handle = TX.required()) {
                    try {
                        saveDataToTable(entryentity, TDM_SOLID_WASTE_INFO);
                        DynamicObject org = (DynamicObject) this.getModel().getValue(TAX_ORG);
                        Date taxMonth = (Date) this.getModel().getValue(TAX_MONTH);
                        // Filters use the first day of the month, matching how staging headers and
                        // rows are keyed.
                        QFilter orgFilter = new QFilter(ORG, "=", org.get("id"));
                        QFilter taxPeriodFilter = new QFilter(MONTH, "=", DateUtils.getFirstDateOfMonth(taxMonth));
                        // With staging removed after a save, a later batch for this org and month
                        // is no longer blocked by afterCreateNewData or checkTpData.
                        DeleteServiceHelper.delete("tdm_solidwaste_tp", new QFilter[]{orgFilter, taxPeriodFilter});
                        DeleteServiceHelper.delete("tdm_solidwaste_info_tp", new QFilter[]{orgFilter, taxPeriodFilter});
                    } catch (Exception exception) {
                        handle.markRollback();
                        throw new RuntimeException(exception);
                    }
                }
                // closeView sets code_close, so the close it triggers passes through beforeClosed
                // without a prompt.
                this.closeView();
            }
        }
        // Passing null means there is no close event to cancel; close either asks for confirmation
        // or closes at once.
        if (QUIT.equals(itemKey)) {
            this.close(null);
        }
        // Staging replaces rather than merges: the header and rows for the pair are deleted, then
        // fresh rows and a new header are saved in one transaction.
        if (TEMPORARYSTORAGE.equals(itemKey)) {
            Object org = this.getModel().getValue(TAX_ORG);
            Object taxmonth = this.getModel().getValue(TAX_MONTH);
            Object pkid = customParams.get("pkid");
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // Staging needs an org, a month and at least one row; otherwise a tip is shown and
            // nothing is written.
            if (org == null || taxmonth == null || CollectionUtils.isEmpty(entryentity)) {
                this.getView().showTipNotification(ResManager.loadKDString("暂存失败：税务组织、税款所属月份为空，或当前组织属期不存在需要采集的数据", "HbsSolidWasteSourceInfoFormPlugin_3", "taxc-tcret", new Object[0]));
                return;
            } else {
                try (TXHandle handle = TX.required()) {
                    try {
                        // org is a basedata object here, so its id is read for the filter.
                        QFilter orgFilter = new QFilter(ORG, "=", ((DynamicObject) org).get("id"));
                        QFilter taxPeriodFilter = new QFilter(MONTH, "=", DateUtils.getFirstDateOfMonth((Date) taxmonth));
                        DeleteServiceHelper.delete("tdm_solidwaste_tp", new QFilter[]{orgFilter, taxPeriodFilter});
                        DeleteServiceHelper.delete("tdm_solidwaste_info_tp", new QFilter[]{orgFilter, taxPeriodFilter});
                        this.getView().updateView();
                        saveDataToTpTable(entryentity, TDM_SOLIDWASTE_INFO_TP, status);
                        // The header built here is what afterCreateNewData and checkTpData look
                        // for to block the pair.
                        DynamicObject dynamicObject = saveToObject((DynamicObject) org, taxmonth);
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    } catch (Exception exception) {
                        handle.markRollback();
                        throw new RuntimeException(exception);
                    }
                }
                // Marks the data as kept, so close() skips the unsaved-changes prompt while the
                // view stays open.
                getPageCache().put("close", "true");
            }

        }
    }

    /**
     * Only the "bar_cancel" dialog raised by close() with a Yes answer closes the view; Cancel
     * leaves the form open for editing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object status = customParams.get("status") == null ? customParams.get("statusTest") : customParams.get("status");
        String callBackId = e.getCallBackId();
        if ("bar_cancel".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            this.closeView();
        }
    }

    /**
     * 保存数据到数据表
     * @param entryentity
     * @param entityName
     */
    private void saveDataToTable(DynamicObjectCollection entryentity, String entityName) {
        // For each grid row, builds a new main-table object with default values, gives it a bill
        // number, then copies every property whose name exists in both the target entity type and
        // the row's type.
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        DynamicObjectCollection collection = new DynamicObjectCollection();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
        for (DynamicObject entry : entryentity) {
            DynamicObject object = getInitDynamicObject(entityName);
            // The number is requested before grid fields are copied, so the code rule sees only
            // the default values.
            object.set("billno", codeRuleService.getNumber(entityName, object, null));
            for (IDataEntityProperty mainPro : mainPros) {
                DataEntityPropertyCollection properties = entry.getDataEntityType().getProperties();
                // Matching is by name only; fields present on just one side are skipped, and a
                // copied grid field with the same name overrides a default.
                if (properties.containsKey(mainPro.getName())) {
                    object.set(mainPro.getName(), entry.get(mainPro.getName()));
                }
            }
            collection.add(object);
        }
        // Log entries are written only when rows exist and before the save call; save still runs
        // with an empty array.
        if (!CollectionUtils.isEmpty(collection)) {
            this.recordOperatorLog((List) collection.stream().map(s -> s.getString("billno")).collect(Collectors.toList()));
        }
        SaveServiceHelper.save(collection.toArray(new DynamicObject[0]));
    }

    /**
     * 保存数据到暂存表
     * @param entryentity
     * @param entityName
     */
    private void saveDataToTpTable(DynamicObjectCollection entryentity, String entityName, Object status) {
        // Copies matching properties except id and attachmentfield, so each staged row keeps the
        // new id from newDynamicObject; attachmentfield is then set directly from the grid row.
        DynamicObjectCollection collection = new DynamicObjectCollection();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
        for (DynamicObject entry : entryentity) {
            DynamicObject object = getTpInitDynamicObject();
            for (IDataEntityProperty mainPro : mainPros) {
                DataEntityPropertyCollection properties = entry.getDataEntityType().getProperties();
                if (properties.containsKey(mainPro.getName())) {
                    if (!mainPro.getName().equals("id") && !mainPro.getName().equals("attachmentfield")) {
                        object.set(mainPro.getName(), entry.get(mainPro.getName()));
                    }
                }
            }
            object.set("attachmentfield", entry.get("attachmentfield"));
            collection.add(object);
        }
        SaveServiceHelper.save(collection.toArray(new DynamicObject[0]));
        this.getView().showSuccessNotification(ResManager.loadKDString("暂存成功", "HbsSolidWasteSourceInfoFormPlugin_4", "taxc-tcret", new Object[0]));
    }
    /**
     * 构建组织、属期对应的暂存表头数据
     * @param org
     * @param month
     */
    private static DynamicObject saveToObject(DynamicObject org, Object month) {
        // The month is normalized to the first day, matching the filters used in
        // afterCreateNewData, itemClick and checkTpData.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tdm_solidwaste_tp");
        dynamicObject.set(ORG, org);
        dynamicObject.set(MONTH, DateUtils.getFirstDateOfMonth((Date) month));
        return dynamicObject;
    }


    /**
     * 保存时获取初始化数据
     *
     * @return
     */
    private static DynamicObject getInitDynamicObject(String entityName) {
        // Every main-table row starts with these three fixed values before the grid fields are
        // copied over it.
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
        object.set("status", "A");
        object.set("enable", "1");
        object.set("datasource", "1");
        return object;
    }

    /**
     * Same defaults as getInitDynamicObject, for the staging row entity.
     */
    private static DynamicObject getTpInitDynamicObject() {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(TDM_SOLIDWASTE_INFO_TP);
        object.set("status", "A");
        object.set("enable", "1");
        object.set("datasource", "1");
        return object;
    }
    /**
     * 获取字段中文名称
     *
     * @param entryentity
     * @return
     */
    private static Map<String, String> getDisplayName(DynamicObjectCollection entryentity) {
        //得到中文名
        return entryentity.get(0).getDataEntityType().getProperties().stream().collect(Collectors.toMap(s -> s.getName(), s -> s.getDisplayName() != null ? s.getDisplayName().getLocaleValue() : ""));
    }

    /**
     * Recomputes one derived cell per block from its inputs: wrwpfl feeds ynse, ynse and jmse feed
     * bqybtse. A single call runs only the blocks whose trigger set holds the changed key.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Row index comes from the first change entry; the header-field branches do not use it.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = changeSet[0].getNewValue();
        // Org change: null clears the grid; a true org check restores the previous org (or null)
        // and stops; otherwise rows are reloaded and staging is checked.
        if (TAX_ORG.equals(key)) {
            if (newValue == null) {
                this.getModel().deleteEntryData("entryentity");
                return;
            } else {
                String orgId = ((DynamicObject) newValue).getString("id");
                if (OrgCheckUtil.check(this.getView(), orgId, "tcret", "hjbhs")) {
                    // The old value is written back by id, undoing the selection.
                    this.getView().getModel().setValue(TAX_ORG, changeSet[0].getOldValue() == null ? null : ((DynamicObject) changeSet[0].getOldValue()).get("id"));
                    return;
                }
                showListData(orgId, getModel().getValue(TAX_MONTH));
                // checkTpData runs after showListData, so for a staged pair the rows load first
                // and are then cleared along with org and month.
                checkTpData(getModel().getValue(TAX_ORG), getModel().getValue(TAX_MONTH));
            }
        }
        // Month change reloads with the current org; a null org makes showListData clear the grid
        // and return.
        if (TAX_MONTH.equals(key)) {
            Object value = getModel().getValue(TAX_ORG);
            String orgId = value != null ? ((DynamicObject) value).getString("id") : null;
            showListData(orgId, newValue);
            checkTpData(value, getModel().getValue(TAX_MONTH));
        }
        // wrwpfl = bydtfwcsl − bygtfwccl − bygtfwczl; e.g. 10 − 3 − 2 = 5. A negative result is
        // allowed here and rejected at save by checkBigThanZero.
        if (Sets.newHashSet("bydtfwcsl", "bygtfwccl", "bygtfwczl").contains(key)) {
            BigDecimal bydtfwcsl = (BigDecimal) getModel().getValue("bydtfwcsl", rowIndex);
            BigDecimal bygtfwccl = (BigDecimal) getModel().getValue("bygtfwccl", rowIndex);
            BigDecimal bygtfwczl = (BigDecimal) getModel().getValue("bygtfwczl", rowIndex);
            getModel().setValue("wrwpfl", bydtfwcsl.subtract(bygtfwccl).subtract(bygtfwczl), rowIndex);
        }
        // ynse = wrwpfl × dwse; e.g. 5 × 25 = 125.
        if (Sets.newHashSet("wrwpfl", "dwse").contains(key)) {
            BigDecimal wrwpfl = (BigDecimal) getModel().getValue("wrwpfl", rowIndex);
            BigDecimal dwse = (BigDecimal) getModel().getValue("dwse", rowIndex);
            getModel().setValue("ynse", wrwpfl.multiply(dwse), rowIndex);
        }
        // With testreport off, the deduction is cleared; with it on, only a bygtfwzhlyl change
        // sets or clears the deduction item, so turning testreport on leaves taxdeduction as it
        // was.
        if (Sets.newHashSet("bygtfwzhlyl", "testreport").contains(key)) {
            boolean testreport = (Boolean) getModel().getValue("testreport");
            if (testreport) {
                if ("bygtfwzhlyl".equals(key)) {
                    BigDecimal bygtfwzhlyl = (BigDecimal) getModel().getValue("bygtfwzhlyl", rowIndex);
                    // A positive bygtfwzhlyl selects the deduction item by its number; zero or
                    // negative clears it.
                    getModel().setItemValueByNumber("taxdeduction", bygtfwzhlyl.compareTo(BigDecimal.ZERO) > 0 ? "16064004" : null, rowIndex);
                }
            } else {
                getModel().setValue("taxdeduction", null, rowIndex);
            }
        }
        // jmse = bygtfwzhlyl × dwse when a deduction is set, else zero; e.g. 4 × 25 = 100.
        if (Sets.newHashSet("taxdeduction", "bygtfwzhlyl", "dwse", "testreport").contains(key)) {
            Object value = getModel().getValue("taxdeduction", rowIndex);
            if (value == null) {
                getModel().setValue("jmse", BigDecimal.ZERO, rowIndex);
            } else {
                BigDecimal bygtfwzhlyl = (BigDecimal) getModel().getValue("bygtfwzhlyl", rowIndex);
                BigDecimal dwse = (BigDecimal) getModel().getValue("dwse", rowIndex);
                getModel().setValue("jmse", bygtfwzhlyl.multiply(dwse), rowIndex);
            }
        }
        // bqybtse = ynse − jmse − bqyjse; e.g. 125 − 100 − 0 = 25.
        if (Sets.newHashSet("ynse", "jmse", "bqyjse").contains(key)) {
            BigDecimal ynse = (BigDecimal) getModel().getValue("ynse", rowIndex);
            BigDecimal jmse = (BigDecimal) getModel().getValue("jmse", rowIndex);
            BigDecimal bqyjse = (BigDecimal) getModel().getValue("bqyjse", rowIndex);
            getModel().setValue("bqybtse", ynse.subtract(jmse).subtract(bqyjse), rowIndex);
        }
    }

    /**
     * 根据组织获取符合条件的数据
     * 获取需要的基础资料数据
     * @param orgId     根据组织过滤
     * @param taxMonth 根据税款所属期过滤
     */
    private void showListData(Object orgId, Object taxMonth) {
        // Map from entry subnumber to value for the "GTFWWRMC" config; used as the fallback rate
        // when a source has no zszm.
        Map<String, BigDecimal> bizDef = getBizDef("GTFWWRMC");
        this.getModel().deleteEntryData("entryentity");
        // The grid is cleared before this check, so a missing org or month always leaves it empty.
        if (orgId == null || taxMonth == null) {
            return;
        }
        // Limits to enabled base records whose entry category number equals the literal given.
        QFilter filter = QFilter.of("enable=? and entryentity.wrwlb.number=? ", "1", "104");
        filter.and(new QFilter("org", "=", Long.valueOf(orgId.toString())));
        // The date clause is built as (startdate ≤ month and enddate ≥ month) or (startdate ≤
        // month and enddate is null) and added to the filter.
        filter.and(new QFilter("startdate", "<=", taxMonth).and(new QFilter("enddate", ">=", taxMonth)).or(new QFilter("startdate", "<=", taxMonth).and(new QFilter("enddate", "is null", null))));
        String selectPros = "id,org,number,pfksszgswjg,pfknum,name,entryentity.wrwlb,entryentity.wrwmc,entryentity.wrwmc.number as wrwmcNumber,entryentity.zszm,startdate,enddate";
        DynamicObjectCollection datas = QueryServiceHelper.query("tcret_pollution_basedata", selectPros, new QFilter[]{filter});
        // Drops sources that already have a main-table record for the same org, number, wrwmc and
        // month, so only unsaved items are offered.
        datas = datas.stream().filter(s -> isNotExists(s, taxMonth)).collect(Collectors.toCollection(DynamicObjectCollection::new));
        if (CollectionUtils.isEmpty(datas)) {
            return;
        }
        // Rows are created in one batch and filled between beginInit and endInit, then the grid is
        // refreshed once; derived cells such as ynse are not set in this loop.
        getModel().beginInit();
        getModel().batchCreateNewEntryRow("entryentity", datas.size());
        int rowIndex = 0;
        for (DynamicObject dynamicObject : datas) {
            getModel().setValue("org", dynamicObject.get("org"), rowIndex);
            // month holds the first day of the month and endmonth the truncated last day of the
            // same month.
            getModel().setValue("month", DateUtils.getFirstDateOfMonth((Date) taxMonth), rowIndex);
            getModel().setValue("endmonth", DateUtils.trunc(DateUtils.getLastDateOfMonth((Date) taxMonth)), rowIndex);
            getModel().setValue("number", dynamicObject.get("number"), rowIndex);
            getModel().setValue("startdate", dynamicObject.get("startdate"), rowIndex);
            getModel().setValue("enddate", dynamicObject.get("enddate"), rowIndex);
            getModel().setValue("pfksszgswjg", dynamicObject.get("pfksszgswjg"), rowIndex);
            getModel().setValue("pfknumber", dynamicObject.get("pfknum"), rowIndex);
            getModel().setValue("pfkname", dynamicObject.get("name"), rowIndex);
            getModel().setValue("wrwlb", dynamicObject.get("entryentity.wrwlb"), rowIndex);
            getModel().setValue("wrwmc", dynamicObject.get("entryentity.wrwmc"), rowIndex);
            getModel().setValue("wrwzszm",dynamicObject.get("entryentity.zszm"),rowIndex);
            // ccqk, czqk and zhlyqk are carried over from the first main-table record of the
            // previous month for the same number and wrwmc; empty strings when there is none.
            DynamicObject preOne = getPreMonthData(orgId, taxMonth, dynamicObject.get("number"), dynamicObject.get("entryentity.wrwmc"));
            getModel().setValue("ccqk", preOne != null ? preOne.getString("ccqk") : "", rowIndex);
            getModel().setValue("czqk", preOne != null ? preOne.getString("czqk") : "", rowIndex);
            getModel().setValue("zhlyqk", preOne != null ? preOne.getString("zhlyqk") : "", rowIndex);
            // A missing or zero zszm takes the config rate keyed by the wrwmc number; a missing
            // key leaves dwse null.
            if (dynamicObject.get("entryentity.zszm") == null ||dynamicObject.getLong("entryentity.zszm")==0) {
                //根据污染物名称获取定义的单位税额
                getModel().setValue("dwse", bizDef.get(dynamicObject.getString("wrwmcNumber")), rowIndex);
            }else {
                // Otherwise the config entry whose id equals zszm supplies the rate.
                DynamicObject tpoHbsBizdef = QueryServiceHelper.queryOne("tpo_hbs_bizdef", "entry_detail.value", new QFilter[]{new QFilter("entry_detail.id", "in", dynamicObject.get("entryentity.zszm"))});
                if(tpoHbsBizdef!=null&&tpoHbsBizdef.getBigDecimal("entry_detail.value")!=null){
                    if(BigDecimal.ZERO.compareTo(tpoHbsBizdef.getBigDecimal("entry_detail.value"))<0){
                        // Only a positive value is used, rounded half-up to 10 places and set as a
                        // string; e.g. 1.23456789012 becomes "1.2345678901". A zero or negative
                        // value leaves dwse unset.
                        getModel().setValue("dwse", tpoHbsBizdef.getBigDecimal("entry_detail.value").setScale(10,BigDecimal.ROUND_HALF_UP).toString(), rowIndex);
                    }
                }
            }
            // Keeps the id of the base record the row came from.
            getModel().setValue("pollutiondataid", dynamicObject.get("id"), rowIndex);
            rowIndex++;
        }
        getModel().endInit();
        getView().updateView("entryentity");
    }

    /**
     * 当前组织属期存在暂存数据则调用该方法导入暂存数据源
     *
     * @param orgId      根据组织过滤
     * @param taxMonth  根据税款所属期过滤
     * @param pkid      pkid过滤
     */
    private void showTpListData(Object orgId, Object taxMonth, Object pkid) {
        // Loads the staged rows for the org and month and copies every stored field into new grid
        // rows; orgId must be non-null for Long.valueOf.
        QFilter filterById = new QFilter("id", "=", pkid);
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId.toString()));
        // The month arrives through custom params, so it is parsed back from its string form.
        QFilter taxMonthFilter = new QFilter("month", "=", DateUtils.stringToDate(taxMonth.toString()));
        String selectProperties = "id,org,month,endmonth,pfksszgswjg,number,pfknumber,pfkname,wrwlb,wrwname,wrwmc,zszm,startdate,enddate,ccqk,czqk,zhlyqk,bydtfwcsl,bygtfwccl,bygtfwczl,bygtfwzhlyl,wrwpfl,ynse,taxdeduction,jmse,bqyjse,bqybtse,dwse,pollutiondataid,testreport,attachmentfield";
        DynamicObject[] needAddCollection = BusinessDataServiceHelper.load("tdm_solidwaste_info_tp", selectProperties, new QFilter[]{orgFilter, taxMonthFilter});
        IDataModel model = getModel();
        // With no staged rows the grid is left as it was.
        if (needAddCollection.length > 0) {
            model.beginInit();
            model.deleteEntryData("entryentity");
            model.batchCreateNewEntryRow("entryentity", needAddCollection.length);
            int rowIndex = 0;
            for (DynamicObject dynamicObject : needAddCollection) {
                getModel().setValue("org", dynamicObject.get("org"), rowIndex);
                getModel().setValue(MONTH, dynamicObject.get(MONTH), rowIndex);
                getModel().setValue("endmonth", dynamicObject.get("endmonth"), rowIndex);
                getModel().setValue("number", dynamicObject.get("number"), rowIndex);
                getModel().setValue("startdate", dynamicObject.get("startdate"), rowIndex);
                getModel().setValue("enddate", dynamicObject.get("enddate"), rowIndex);
                getModel().setValue("pfksszgswjg", dynamicObject.get("pfksszgswjg"), rowIndex);
                getModel().setValue("pfknumber", dynamicObject.get("pfknumber"), rowIndex);
                getModel().setValue("pfkname", dynamicObject.get("pfkname"), rowIndex);
                getModel().setValue("wrwlb", dynamicObject.get("wrwlb"), rowIndex);
                getModel().setValue("wrwmc", dynamicObject.get("wrwmc"), rowIndex);
                getModel().setValue("wrwname", dynamicObject.get("wrwname"), rowIndex);
                getModel().setValue("zszm", dynamicObject.get("zszm"), rowIndex);
                getModel().setValue("ccqk", dynamicObject.get("ccqk"), rowIndex);
                getModel().setValue("czqk", dynamicObject.get("czqk"), rowIndex);
                getModel().setValue("zhlyqk", dynamicObject.get("zhlyqk"), rowIndex);
                getModel().setValue("bydtfwcsl", dynamicObject.get("bydtfwcsl"), rowIndex);
                getModel().setValue("bygtfwccl", dynamicObject.get("bygtfwccl"), rowIndex);
                getModel().setValue("bygtfwczl", dynamicObject.get("bygtfwczl"), rowIndex);
                getModel().setValue("bygtfwzhlyl", dynamicObject.get("bygtfwzhlyl"), rowIndex);
                getModel().setValue("wrwpfl", dynamicObject.get("wrwpfl"), rowIndex);
                getModel().setValue("ynse", dynamicObject.get("ynse"), rowIndex);
                getModel().setValue("taxdeduction", dynamicObject.get("taxdeduction"), rowIndex);
                getModel().setValue("jmse", dynamicObject.get("jmse"), rowIndex);
                getModel().setValue("bqyjse", dynamicObject.get("bqyjse"), rowIndex);
                getModel().setValue("bqybtse", dynamicObject.get("bqybtse"), rowIndex);
                getModel().setValue("dwse", dynamicObject.get("dwse"), rowIndex);
                getModel().setValue("pollutiondataid", dynamicObject.get("pollutiondataid"), rowIndex);
                getModel().setValue("testreport", dynamicObject.get("testreport"), rowIndex);
                // Attachment items are read through fbasedataId, and their ids are set on the row
                // as an array.
                DynamicObjectCollection attachment = ((DynamicObjectCollection) dynamicObject.get("attachmentfield"));
                List<Long> attchIdSet = new ArrayList<>();
                attachment.forEach(attach -> attchIdSet.add(attach.getDynamicObject("fbasedataId").getLong("id")));
                model.setValue("attachmentfield", attchIdSet.toArray(), rowIndex);
                rowIndex++;
            }
            getModel().endInit();
            getView().updateView("entryentity");
        }
    }

    /**
     * 获取上月数据
     *
     * @param orgId       组织
     * @param taxMonth    申报所属期间
     * @param number      源数据编号,用于过滤
     * @param wrwmc       污染物,用于过滤
     * @return
     */
    private DynamicObject getPreMonthData(Object orgId, Object taxMonth, Object number, Object wrwmc) {
        // Moves the month back by one and returns the first matching main-table record, or null
        // when none match.
        Object preDate = null;
        if (taxMonth != null) {
            preDate = DateUtils.addMonth((Date) taxMonth, -1);
        }
        // A null month leaves preDate null, and the lookup then matches records of any month.
        DynamicObjectCollection query =getDynamicObjects(orgId,preDate,number,wrwmc);
        if (CollectionUtils.isEmpty(query)) {
            return null;
        } else {
            return query.get(0);
        }
    }

    /**
     * True when no main-table record matches; org and entry wrwmc are read from a query result and
     * may be a loaded object or a raw id.
     */
    private Boolean isNotExists(DynamicObject data, Object taxMonth) {
        Object orgId = data.get("org") instanceof DynamicObject ? data.getDynamicObject("org").get("id") : data.get("org");
        Object number = data.get("number");
        Object wrwmc = data.get("entryentity.wrwmc") instanceof DynamicObject ? data.getDynamicObject("entryentity.wrwmc").get("id") : data.get("entryentity.wrwmc");
        DynamicObjectCollection query =getDynamicObjects(orgId,taxMonth,number,wrwmc);
        return CollectionUtils.isEmpty(query);
    }
    /**
     * 是否已存在
     *
     * @param data
     * @return
     */
    private Boolean isNotExists1(DynamicObject data,Object taxMonth) {
        // Same test as isNotExists, but wrwmc is read from the grid row field of that name.
        Object orgId = data.get("org") instanceof DynamicObject ? data.getDynamicObject("org").get("id") : data.get("org");
        Object number = data.get("number");
        Object wrwmc = data.get("wrwmc") instanceof DynamicObject ? data.getDynamicObject("wrwmc").get("id") : data.get("wrwmc");
        DynamicObjectCollection query =getDynamicObjects(orgId,taxMonth,number,wrwmc);
        return CollectionUtils.isEmpty(query);
    }

    /**
     * 查询数据
     * @param orgId
     * @param taxMonth
     * @param number
     * @param wrwmc
     * @return
     */
    private DynamicObjectCollection getDynamicObjects(Object orgId,Object taxMonth,Object number,Object wrwmc){
        // org is parsed as a long from its string form, so both Long and numeric strings work; the
        // three filters are combined with AND.
        QFilter q1 = new QFilter(ORG, "=", Long.parseLong(orgId.toString()));
        QFilter q2 = new QFilter("number", "=", number);
        QFilter q3 = new QFilter("wrwmc", "=", wrwmc);
        // The month condition is added only when a month is given.
        if (taxMonth != null) {
            q3.and(new QFilter(MONTH, "=", taxMonth));
        }
        return QueryServiceHelper.query(TDM_SOLID_WASTE_INFO, "id,ccqk,czqk,zhlyqk", new QFilter[]{q1,q2,q3});
    }


    /**
     * 必录项校验
     *
     * @param objects
     * @param errorsMsg
     * @return
     */
    private DynamicObjectCollection checkMustInput(DynamicObjectCollection objects, Map<String, List<String>> errorsMsg) {
        // Per row, collects every mustInputs field that is null and reports them in one message
        // joined by full-width commas.
        objects.stream().forEach(s -> {
            List<String> columns = mustInputs.stream().filter(m -> Objects.isNull(s.get(m))).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(columns)) {
                String msg = String.format(ResManager.loadKDString("请按要求填写%s", "HbsSolidWasteSourceInfoFormPlugin_5", "taxc-tcret", new Object[0]), columns.stream().map(c -> disPlayName.get(c)).collect(Collectors.joining("，")));
                putMsg(errorsMsg, s, msg);
            }
        });
        return objects;
    }


    /**
     * The first message for a seq opens its list with the row prefix; later messages for that seq
     * are appended without it.
     */
    private void putMsg(Map<String, List<String>> errorsMsg, DynamicObject s, String msg) {
        if (errorsMsg.containsKey(s.getString("seq"))) {
            List<String> list = errorsMsg.get(s.getString("seq"));
            list.add(msg);
        } else {
            // Rows are identified by their seq value read as a string.
            msg = String.format(ResManager.loadKDString("第%1$s行：%2$s", "HbsSolidWasteSourceInfoFormPlugin_6", "taxc-tcret", new Object[0]), s.getString("seq"), msg);
            errorsMsg.put(s.getString("seq"), Lists.newArrayList(msg));
        }
    }

    /**
     * 不可为负数校验
     *
     * @param objects
     * @param errorsMsg
     * @return
     */
    private DynamicObjectCollection checkBigThanZero(DynamicObjectCollection objects, Map<String, List<String>> errorsMsg) {
        // Every field of a row below zero is named in one combined message.
        objects.stream().forEach(s -> {
            List<String> columns = largeZeros.stream().filter(m -> s.getBigDecimal(m).compareTo(BigDecimal.ZERO) < 0).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(columns)) {
                String msg = String.format(ResManager.loadKDString("%s不可为负数", "HbsSolidWasteSourceInfoFormPlugin_7", "taxc-tcret", new Object[0]), columns.stream().map(c -> disPlayName.get(c)).collect(Collectors.joining("，")));
                putMsg(errorsMsg, s, msg);
            }
        });
        return objects;
    }

    /**
     * 处置，贮存，综合利用量均不可超过本月固体废物产生量
     * @param objects
     * @param errorsMsg
     * @return
     */
   private DynamicObjectCollection checkLessGtfwcsl(DynamicObjectCollection objects, Map<String, List<String>> errorsMsg) {
       // Unlike the other checks, each exceeding field gets its own message; e.g. bydtfwcsl 10,
       // bygtfwccl 12, bygtfwczl 11 gives two. Equal values pass.
       objects.stream().forEach(s -> {
           List<String> columns = LessGtfwcsl.stream()
                   .filter(m -> s.getBigDecimal(m)
                           .compareTo(s.getBigDecimal("bydtfwcsl")) > 0)
                   .collect(Collectors.toList());
           if (columns.size()>0) {
               columns.forEach(c->{
                   String msg=String.format(ResManager.loadKDString("%s不可超过本月固体废物产生量（吨）","HbsSolidWasteSourceInfoFormPlugin_8", "taxc-tcret", new Object[0])
                           ,disPlayName.get(c));
                    putMsg(errorsMsg, s, msg);
               });
           }
       });

       return objects;
   }

    /**
     * 固体废物综合利用量不可超过污染物排放量
     * @param objects
     * @param errorsMsg
     * @return
     */
    private DynamicObjectCollection checkLessWrwpfl(DynamicObjectCollection objects, Map<String, List<String>> errorsMsg) {
        // Fails only when bygtfwzhlyl exceeds wrwpfl; e.g. wrwpfl 5 with bygtfwzhlyl 6 fails, 5
        // passes.
        objects.stream().forEach(s -> {
            if(s.getBigDecimal("bygtfwzhlyl").compareTo(s.getBigDecimal("wrwpfl"))>0){
                String msg = String.format(ResManager.loadKDString("本月固体废物综合利用量（吨）不可超过污染物排放量（吨）", "HbsSolidWasteSourceInfoFormPlugin_9", "taxc-tcret", new Object[0]));
                putMsg(errorsMsg, s, msg);
            }
        });
        return objects;
    }
    /**
     * 享受固体废物综合利用优惠，要求综合利用量大于0
     * @param objects
     * @param errorsMsg
     * @return
     */
    private DynamicObjectCollection checkMoreBygtfwzhlyl(DynamicObjectCollection objects, Map<String, List<String>> errorsMsg) {
        // propertyChanged sets a deduction only for a positive bygtfwzhlyl, but it can also be
        // picked by hand; this rejects a set deduction with zero or negative bygtfwzhlyl.
        objects.stream().forEach(s -> {
            if(s.getDynamicObject("taxdeduction")!=null&&s.getBigDecimal("bygtfwzhlyl").compareTo(BigDecimal.ZERO)<=0){
                String msg = String.format(ResManager.loadKDString("若享受综合利用固体废物税收优惠，请确保“本月固体废物综合利用量（吨）”大于0", "HbsSolidWasteSourceInfoFormPlugin_10", "taxc-tcret", new Object[0]));
                putMsg(errorsMsg, s, msg);
            }
        });
        return objects;
    }

    /**
     * 保存之前校验是否已存在数据
     *
     * @param objects
     * @param errorsMsg
     * @return
     */
    private DynamicObjectCollection checkUnique(DynamicObjectCollection objects, Map<String, List<String>> errorsMsg) {
        // Compares each row with records already in the main table, using the row's own month;
        // rows are not compared with each other.
        objects.stream().forEach(s -> {
            if (!isNotExists1(s, s.get(MONTH))) {
                String msg = String.format(ResManager.loadKDString("已存在相同组织、相同税源编号、相同税期、相同污染物名称的数据，请修改", "HbsSolidWasteSourceInfoFormPlugin_11", "taxc-tcret", new Object[0]));
                putMsg(errorsMsg, s, msg);
            }
        });
        return objects;
    }


    /**
     * 抛值时判断组织、属期有暂存数据源则不允许选择
     * @param org      组织
     * @param month 属期
     */
    private void checkTpData(Object org, Object month) {
        // A missing org or month clears the grid and skips the lookup.
        if (org == null || month == null) {
            this.getModel().deleteEntryData("entryentity");
            return;
        } else {
            QFilter orgFilter = new QFilter(ORG, "=", ((DynamicObject) org).getLong("id"));
            QFilter taxPeriodFilter = new QFilter(MONTH, "=", DateUtils.getFirstDateOfMonth((Date) month));
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tdm_solidwaste_tp", "org,month", new QFilter[]{orgFilter, taxPeriodFilter});
            // An existing staging header resets org and month to null, clears the grid and shows
            // an error; otherwise nothing changes.
            if (dynamicObjectCollection.size() != 0) {
                this.getModel().setValue(TAX_ORG, (Object) null);
                this.getModel().setValue(TAX_MONTH, (Object) null);
                this.getModel().deleteEntryData("entryentity");
                this.getView().showErrorNotification(ResManager.loadKDString("选择的组织、属期已存在暂存数据，请切换其它组织、属期", "HbsSolidWasteSourceInfoFormPlugin_12", "taxc-tcret", new Object[0]));
            } else {
                return;
            }
        }
    }

    /**
     * 查询数据库中最大的申报所属时间，返回其下一个月
     *
     * @param orgId 组织id
     * @return date 最大申报所属时间加一个月，无数据时为当天
     */
    private Date getTaxMonth(Object orgId) {
        //如果为新增,那么申报所属期默认为组织+数据表最大申报所属时间+1
        if (orgId == null) {
            return null;
        }
        // Only rows with a month are considered.
        QFilter orgFilter = new QFilter(ORG, "=", Long.parseLong(orgId.toString()));
        QFilter monthFilter = new QFilter(MONTH, "is not null", null);
        // Sorting by month descending with a limit of one returns the latest saved month.
        DynamicObjectCollection query = QueryServiceHelper.query(TDM_SOLID_WASTE_INFO, MONTH, new QFilter[]{orgFilter, monthFilter}, "month desc", 1);
        if (CollectionUtils.isEmpty(query)) {
            // With no saved month the proposal is today with its time cut off, not the first of
            // the month; filters normalize it later.
            return DateUtils.trunc(new Date());
        } else {
            // The next month after the latest; e.g. a latest month on the first day of a month
            // gives the first day of the following month.
            return DateUtils.addMonth(query.get(0).getDate(MONTH), 1);
        }
    }


    /**
     * 查询配置
     *
     * @param number
     * @return
     */
    private Map<String, BigDecimal> getBizDef(String number) {
        // Returns an empty map when the config has no rows.
        Map<String, BigDecimal> result = new HashMap<>(16);
        QFilter filter = new QFilter("number", "=", number);
        DynamicObjectCollection custConst = QueryServiceHelper.query("tpo_hbs_bizdef", "entry_detail.subnumber,entry_detail.value", new QFilter[]{filter});
        if (CollectionUtils.isEmpty(custConst)) {
            return result;
        }
        // Duplicate subnumbers make toMap throw IllegalStateException, and a null value makes it
        // throw NullPointerException.
        result = custConst.stream().collect(Collectors.toMap(e -> e.getString("entry_detail.subnumber"), e -> e.getBigDecimal("entry_detail.value")));
        return result;
    }

    /**
     * code_close set to "true" means closeView is already closing the view, so the event passes
     * through; otherwise close may cancel it and ask.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String code_close = getPageCache().get("code_close");
        if ("true".equals(code_close)) {
            return;
        } else {
            this.close(e);
        }
    }

    /**
     * Prompts only when the model has changes and nothing was staged since; a given close event is
     * cancelled so the dialog can decide.
     */
    private void close(BeforeClosedEvent e) {
        boolean haveChange = this.getView().getModel().getDataChanged();
        // Treats a missing "close" flag, or one set to anything but "true", as not staged.
        boolean isclose = getPageCache().get("close") == null || !getPageCache().get("close").equals("true");
        if (haveChange && isclose) {
            if (e != null) {
                e.setCancel(true);
            }
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_cancel", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "HbsSolidWasteSourceInfoFormPlugin_13", "taxc-tcret", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("退出编辑", "HbsSolidWasteSourceInfoFormPlugin_14", "taxc-tcret", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            //退出编辑按钮点击弹出提示框，点击取消返回编辑，点击确定退出编辑
            this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "HbsSolidWasteSourceInfoFormPlugin_15", "taxc-tcret", new Object[0]), "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        } else {
            this.closeView();
        }
    }

    /**
     * Closes this view and, for a status other than batchnew, also the parent view.
     */
    protected void closeView() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object status = customParams.get("status") == null ? customParams.get("statusTest") : customParams.get("status");
        // Set before closing so the beforeClosed raised by this close is not intercepted.
        getPageCache().put("code_close", "true");
        this.getView().close();
        //非批量新增时同时关闭父页面
        if (status != null && !status.equals("batchnew")) {
            if (getView().getParentView() != null) {
                this.getView().getParentView().close();
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }

    /**
     * 记录操作日志
     *
     * @param billnos
     */
    private void recordOperatorLog(List<String> billnos) {
        // Writes one log entry per bill number under the app's tax name and the main table's form
        // id.
        billnos.forEach(billno -> {
            String appId = this.getView().getFormShowParameter().getAppId();
            String billFormId = TDM_SOLID_WASTE_INFO;
            String operateName = ResManager.loadKDString("保存", "HbsSolidWasteSourceInfoFormPlugin_16", "taxc-tcret", new Object[0]);
            String operateDescription = String.format(ResManager.loadKDString("编号%s，保存成功", "HbsSolidWasteSourceInfoFormPlugin_17", "taxc-tcret", new Object[0]), billno);
            OperatorDialogUtils.operateDialog(TaxNameUtil.getTaxName(appId), billFormId, operateName, operateDescription);
        });
    }
}
