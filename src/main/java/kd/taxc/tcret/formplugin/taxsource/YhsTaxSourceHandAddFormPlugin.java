/*
 * Backs a form where a user adds stamp-duty tax source rows for one tax organisation and one tax
 * period, then writes one tcret_yhs_tax_source_info record per entry row. Changes to organisation,
 * declare type, period dates or tax office clear the entry grid. In periodic (aqsb) mode the grid
 * is then refilled from the organisation's stamp-duty tax-category card through preLoadData,
 * validSbbStatus and loadData. Row edits recompute payable tax through refreshYnse. The confirm
 * button runs validata and then saveData. The page-cache keys "bizdimensiontype" and "switch_aqsb"
 * carry state between event handlers.
 */
package kd.taxc.tcret.formplugin.taxsource;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.orgmapping.TaxcOrgMappingDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.taxsource.BeforeF7FilterHelper;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;
import kd.taxc.tcret.common.utils.DateCheckUtils;
import kd.taxc.tcret.common.utils.YhsUtils;
import kd.taxc.tcret.formplugin.license.ExtendAbstractBillPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * Handles form events for the hand-add screen and, as a BeforeF7SelectListener, passes every
 * registered basedata picker to one shared filter helper.
 */
public class YhsTaxSourceHandAddFormPlugin extends ExtendAbstractBillPlugin implements BeforeF7SelectListener {

    /**
     * Entity name of the stored tax source record; saveData builds instances of it and the
     * duplicate queries read from the same entity.
     */
    private static final String YHS_TAX_SOURCE_INFO = "tcret_yhs_tax_source_info";
    /**
     * Key of the confirm operation; afterDoOperation saves only when this key succeeded.
     */
    private static final String BTNOK = "btnok";

    private static final String ORG = "org";
    private static final String TAX_ITEM = "taxitem";
    private static final String SUB_TAX_ITEM = "subtaxitem";
    private static final String TAXATION = "taxation";
    private static final String DECLARETYPE = "declaretype";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String TAXOFFICE = "taxoffice";
    private static final String DEDUCTIONCODE = "deductioncode";

    /**
     * Declare type values: AQSB is periodic declaration with month-aligned dates and a grid
     * preloaded from the tax-category card, ACSB is per-occurrence declaration with a one-day
     * period and free rows.
     */
    private static final String AQSB = "aqsb";
    private static final String ACSB = "acsb";
    private static final String VERIFYBASIS = "verifybasis";
    /**
     * Entry columns that setEnable locks on a row when the organisation is set up for zero
     * declaration; changing this list changes which cells a zero-declare user can still edit.
     */
    private static String[] keys = {"vouchernum", "vouchername", "voucherno", SUB_TAX_ITEM, "voucherdate", "calctaxamount", TAXATION, "actualsettledate", "dfslrmc", "dfslrnssbh", "dfslrsjje", "isfixed", VERIFYBASIS, "ynse", "yjse", DEDUCTIONCODE};

    /**
     * Matches one or more digits followed by a dot and only zeros, so "100.00" passes and "100.50"
     * fails; validata applies it to the calculated tax amount text of rows with tax item number
     * 013 or 014.
     */
    private static final Pattern pattern = Pattern.compile("^[0-9]\\d*\\.0*$");


    /**
     * Attaches this plugin as the before-F7 listener of the org, tax item, sub item, accounting
     * org and deduction code pickers, and as click listener of the confirm button and of the
     * business dimension name text box that opens a selection list in click.
     */
    @Override
    public void initialize() {
        BasedataEdit org = this.getControl(ORG);
        BasedataEdit taxItem = this.getControl(TAX_ITEM);
        org.addBeforeF7SelectListener(this);
        taxItem.addBeforeF7SelectListener(this);
        this.addClickListeners(BTNOK);
        BasedataEdit subTaxItem = this.getControl(SUB_TAX_ITEM);
        subTaxItem.addBeforeF7SelectListener(this);
        BasedataEdit accountorg = this.getControl("accountorg");
        accountorg.addBeforeF7SelectListener(this);
        TextEdit bizdimensionname = this.getControl("bizdimensionname");
        bizdimensionname.addClickListener(this);
        BasedataEdit deductioncode = this.getControl(DEDUCTIONCODE);
        deductioncode.addBeforeF7SelectListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        // The "newentry" item click is what itemClick reacts to, so the toolbar must stay
        // registered here for new rows to get their default voucher date or zero-declare locking.
        this.addItemClickListeners("advcontoolbarap", "advconbaritemap", "newentry");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Every picker shares one filter rule set held by BeforeF7FilterHelper, which decides from
        // the event which field is being selected.
        BeforeF7FilterHelper.beforeF7(evt, getView());
    }

    /**
     * Fills a new form from the opening parameters, either from a JSON "isreverse" payload or from
     * plain "org" and "declaretype" parameters, then loads card rows in periodic mode and sets up
     * the dimension fields.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String org = null;
        // A non-blank "isreverse" value is a JSON object whose orgid, skssqq, skssqz, taxType and
        // taxoffice keys fully describe the period to open.
        String isreverse = (String) customParams.get("isreverse");
        if (StringUtil.isNotBlank(isreverse)) {
            Map<String, Object> reverseCustomParams = (Map<String, Object>) SerializationUtils.fromJsonString(isreverse, Map.class);
            org = (String) reverseCustomParams.get("orgid");
            this.getModel().setValue(ORG, Long.valueOf(org));
            this.getModel().setValue("skssqq", DateUtils.stringToDate((String) reverseCustomParams.get("skssqq")));
            this.getModel().setValue("skssqz", DateUtils.stringToDate((String) reverseCustomParams.get("skssqz")));
            // taxType "yhsaq" selects periodic declaration; any other value, including a missing
            // key, selects per-occurrence declaration.
            this.getModel().setValue("declaretype", "yhsaq".equals(reverseCustomParams.get("taxType")) ? AQSB : ACSB);
            // A missing taxoffice key becomes 0, which leaves the tax office field without a real
            // reference.
            this.getModel().setValue(TAXOFFICE, Long.valueOf(reverseCustomParams.get("taxoffice") != null ? reverseCustomParams.get("taxoffice").toString() : "0"));
            String declaretype = this.getModel().getValue(DECLARETYPE).toString();
            // The declare type is read back from the model, not from the payload, so the value
            // just assigned decides whether card rows are preloaded.
            if (AQSB.equals(declaretype)) {
                preLoadData(Long.valueOf(org));
            }
        } else {
            org = (String) customParams.get("org");
            // Without a declaretype parameter the form defaults to periodic declaration, and
            // initStartDateAndEndDate then derives the matching default period.
            this.getModel().setValue("declaretype", StringUtil.isNotEmpty((String) customParams.get("declaretype")) ? customParams.get("declaretype") : AQSB);
            String declaretype = this.getModel().getValue(DECLARETYPE).toString();
            initStartDateAndEndDate(declaretype);
            // With no org parameter the form opens empty: no zero-declare view, no tax office and
            // no preloaded rows.
            if (StringUtil.isNotEmpty(org)) {
                // 零申报组织的处理
                boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", Long.parseLong(org));
                // Zero-declare organisations are forced into periodic mode with voucher fields
                // optional and the declare type locked.
                if (zeroDeclare) {
                    this.setZeroDeclareView();
                }
                //组织赋值
                this.getModel().setValue(ORG, Long.valueOf(org));
                //设置税务机关
                TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.valueOf(org));
                // The tax office is copied only when the main-data lookup succeeds and returns a
                // record; otherwise the field keeps whatever it held.
                if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                    this.getModel().setValue("taxoffice", Long.valueOf(taxResult.getData().getLong("taxoffice.id")));
                }
                if (AQSB.equals(declaretype)) {
                    preLoadData(Long.valueOf(org));
                }
            }
        }
        // Runs after org and period are set because the provision plan lookup inside depends on
        // both.
        refreshDimensionFieldsVisible();
    }

    /**
     * Shows or hides the accounting org and business dimension fields and toggles their required
     * flags from the organisation's stamp-duty provision share plan for the current period. The
     * business dimension type id it stores in the page cache is later stamped onto new rows by
     * afterAddRow.
     */
    private void refreshDimensionFieldsVisible() {
        DynamicObject taxorg = (DynamicObject) this.getModel().getValue(ORG);
        if (taxorg != null) {
            // Only the first plan row returned is used; its rule reference points to an
            // itp_proviston_plan record that carries the dimension settings.
            TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(taxorg.getLong("id")), BaseTaxCategory.YHS, AccrualConstant.TAXSYSTEM_CHINA, this.getModel().getDataEntity().getDate(SKSSQQ), this.getModel().getDataEntity().getDate(SKSSQZ));
            if (EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                DynamicObject entry = taxResult.getData().get(0);
                long provisionId = entry.getLong("ruleentity.rule");
                DynamicObject provision = BusinessDataServiceHelper.loadSingleFromCache(provisionId, "itp_proviston_plan");
                String provisiondimension = provision.getString("provisiondimension");
                BasedataEdit accountorg = this.getControl("accountorg");
                FieldProp property = (FieldProp) this.getModel().getProperty("bizdimensionname");
                BasedataEdit bizdimensiontype = this.getControl("bizdimensiontype");
                TextEdit bizdimensionname = this.getControl("bizdimensionname");
                // The accounting org is required only when the plan is dimensional and its
                // provisiondimension text contains "accountorg"; a plain contains check means any
                // text holding that word qualifies.
                if (provision.getBoolean("isdimprovision") && provisiondimension.contains("accountorg")) {
                    accountorg.setMustInput(true);
                    this.getView().setVisible(Boolean.TRUE, "accountorg");
                } else {
                    accountorg.setMustInput(false);
                    this.getView().setVisible(Boolean.FALSE, "accountorg");

                }
                // The business dimension type and name become required only for a dimensional plan
                // whose dimension text contains "businessdimension"; the name's field property is
                // also flagged so validata can read the requirement back later.
                if (provision.getBoolean("isdimprovision") && provisiondimension.contains("businessdimension")) {
                    // 获取设置中的业务维度
                    DynamicObjectCollection businessdimensions = provision.getDynamicObjectCollection("businessdimension");
                    if (EmptyCheckUtils.isNotEmpty(businessdimensions)) {
                        // 获取业务维度的mapobject
                        DynamicObject basedata = businessdimensions.get(0).getDynamicObject("fbasedataid");
                        // 将获取的值暂存到页面缓存
                        getPageCache().put("bizdimensiontype", basedata.getString("mapobject.id"));
                    }
                    bizdimensiontype.setMustInput(true);
                    bizdimensionname.setMustInput(true);
                    property.setMustInput(true);
                    this.getView().setVisible(Boolean.TRUE, "bizdimensiontype", "bizdimensionname");
                } else {
                    bizdimensiontype.setMustInput(false);
                    bizdimensionname.setMustInput(false);
                    property.setMustInput(false);
                    this.getView().setVisible(Boolean.FALSE, "bizdimensiontype", "bizdimensionname");
                    // An empty string, not removal, marks that no dimension applies, so
                    // afterAddRow then writes "" into new rows.
                    getPageCache().put("bizdimensiontype", "");
                }

            } else {
                // With no matching plan all four dimension columns are hidden and the cached type
                // cleared, so new rows carry no dimension.
                this.getView().setVisible(Boolean.FALSE, "accountorg", "bizdimensiontype", "bizdimensionname", "bizdimensionid");
                BasedataEdit accountorg = this.getControl("accountorg");
                FieldProp property = (FieldProp) this.getModel().getProperty("bizdimensionname");
                BasedataEdit bizdimensiontype = this.getControl("bizdimensiontype");
                TextEdit bizdimensionname = this.getControl("bizdimensionname");
                accountorg.setMustInput(false);
                bizdimensiontype.setMustInput(false);
                bizdimensionname.setMustInput(false);
                property.setMustInput(false);
                getPageCache().put("bizdimensiontype", "");
            }
        } else {
            // With no organisation the dimension columns are hidden but required flags and the
            // page cache are left as they were.
            this.getView().setVisible(Boolean.FALSE, "accountorg", "bizdimensiontype", "bizdimensionname", "bizdimensionid");
        }
    }

    /**
     * Toggles the required flag on the voucher name, count and date properties; zero-declare mode
     * turns them off because setEnable blanks those values.
     */
    private void setMustInput(boolean status) {
        FieldProp vouchername = (FieldProp) this.getModel().getProperty("vouchername");
        FieldProp vouchernum = (FieldProp) this.getModel().getProperty("vouchernum");
        FieldProp voucherdate = (FieldProp) this.getModel().getProperty("voucherdate");
        vouchername.setMustInput(status);
        vouchernum.setMustInput(status);
        voucherdate.setMustInput(status);
    }

    /**
     * Reacts to the "newentry" toolbar item after the row is added, treating the last grid row as
     * the new one; nothing happens until an organisation is chosen.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String operationKey = evt.getOperationKey();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if ("newentry".equals(operationKey) && org != null) {
            // 零申报组织的处理
            boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", org.getLong("id"));
            DynamicObjectCollection entryentitys = (DynamicObjectCollection) this.getModel().getValue("entryentity");
            if (zeroDeclare) {
                // Index is size minus one, so with three rows after the add the third row (index
                // 2) is locked and blanked.
                this.setEnable(entryentitys.size() - 1);
            } else {
                // Non-zero-declare rows default their voucher date to the period end, matching
                // what loadData writes for card rows.
                this.getModel().setValue("voucherdate", this.getModel().getValue(SKSSQZ), entryentitys.size() - 1);
            }
        }
    }

    /**
     * Locks every column in keys on one row and writes placeholder values: voucher count 0, no
     * voucher date, zero paid amounts and an empty voucher name.
     */
    private void setEnable(int index) {
        this.getView().setEnable(Boolean.valueOf(false), index, keys);

        this.getModel().setValue("vouchernum", 0, index);
        this.getModel().setValue("voucherdate", null, index);
        this.getModel().setValue("yjse", 0d, index);
        this.getModel().setValue("dfslrsjje", 0d, index);
        this.getModel().setValue("vouchername", "", index);
    }


    /**
     * Blocks "deleteentry" when any selected row has isfixed "1"; loadData sets that flag on rows
     * generated from the tax-category card, so card rows cannot be removed by hand.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        String operateKey = ((AbstractOperate) source).getOperateKey();
        if ("deleteentry".equals(operateKey)) {
            EntryGrid entryentity = this.getControl("entryentity");
            int[] selectRows = entryentity.getSelectRows();
            if (selectRows.length > 0) {
                // Each selected row is checked; one fixed row among several selected cancels the
                // whole delete, not just that row.
                Boolean isfixed = Arrays.stream(selectRows).boxed().map(s -> (String) this.getModel().getValue("isfixed", s)).anyMatch(s -> s.equals("1"));
                if (isfixed) {
                    this.getView().showErrorNotification(ResManager.loadKDString("默认带出税目行不可删除", "YhsTaxSourceHandAddFormPlugin_3", "taxc-tcret", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Gives each newly added row its defaults: per-occurrence forms force the "aqhz" taxation, and
     * every form copies the cached business dimension type.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        IDataModel model = this.getModel();
        // Per-occurrence declaration has no card lookup, so taxation is always "aqhz" for its
        // rows.
        if (ACSB.equals(this.getModel().getValue(DECLARETYPE))) {
            Arrays.stream(e.getRowDataEntities()).map(RowDataEntity::getRowIndex).forEach(b -> {
                model.setValue(TAXATION, "aqhz", b);
            });
        }
        // Reads the value stored by refreshDimensionFieldsVisible; before that method has run the
        // cache entry may be absent.
        String bizdimensiontype = getPageCache().get("bizdimensiontype");
        Arrays.stream(e.getRowDataEntities()).map(RowDataEntity::getRowIndex).forEach(b -> {
            model.setValue("bizdimensiontype", bizdimensiontype, b);
        });
    }

    /**
     * Central change handler; each branch clears or recomputes the dependent fields of the form.
     * Several branches write model values that fire this handler again, so the order of steps and
     * the early returns matter.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        // A missing organisation becomes 0, which preLoadData treats as no organisation and
        // answers with a prompt.
        Long orgId = org != null ? org.getLong("id") : 0L;

        // Looked up for every change, not just org changes, because the tax item branch decides
        // voucher defaults on it.
        boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", orgId);
        if (ORG.equals(name)) {
            // Any organisation change discards the grid first, since rows from another
            // organisation's card would no longer match.
            this.getModel().deleteEntryData("entryentity");
            if (zeroDeclare) {
                // A zero-declare organisation is checked for logout instead of a licence; a
                // failing check clears org and tax office and stops, and the null org write runs
                // this handler again with orgId 0.
                boolean isLogout = LicenseCheckServiceHelper.checkOrgIsLogout(orgId, this.getView(), "tcret");
                if (isLogout) {
                    this.getModel().setValue(ORG, null);
                    this.getModel().setValue(TAXOFFICE, null);
                    return;
                }
                // 零申报组织的处理
                setZeroDeclareView();
            } else {
                //license拦截: 全局通用
                boolean notAuthorize = LicenseCheckServiceHelper.check(orgId, this.getView(), "tcret");
                // A failed licence check clears org and tax office so nothing can be saved against
                // an unlicensed organisation.
                if (notAuthorize) {
                    this.getModel().setValue(ORG, null);
                    this.getModel().setValue(TAXOFFICE, null);
                    return;
                }
                // Normal organisations need voucher name, count and date and may switch declare
                // type, which undoes what setZeroDeclareView set for a previous organisation.
                this.setMustInput(true);
                this.getView().setEnable(Boolean.valueOf(true), DECLARETYPE);
            }
            //更新税务机关
            DynamicObject result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId).getData();
            // The tax office write fires the TAXOFFICE branch, which in periodic mode preloads
            // again; the reload that follows here repeats that work.
            if (result != null) {
                this.getModel().setValue(TAXOFFICE, Long.valueOf(result.getLong("taxoffice.id")));
            }
            // Periodic mode refills from the card; per-occurrence mode starts with one blank row.
            if (AQSB.equals(this.getModel().getValue(DECLARETYPE))) {
                this.getModel().deleteEntryData("entryentity");
                preLoadData(orgId);
            } else {
                this.getModel().deleteEntryData("entryentity");
                this.getModel().createNewEntryRow("entryentity");
            }
            refreshDimensionFieldsVisible();
        } else if (DECLARETYPE.equals(name)) {
            this.getModel().deleteEntryData("entryentity");
            String declaretype = (String) newValue;
            // Stores "true" only when switching to periodic mode; the date branch checks exactly
            // that value.
            this.getPageCache().put("switch_aqsb", declaretype.equals(AQSB) ? "true" : "false");
            initStartDateAndEndDate(declaretype);
            if (declaretype.equals(AQSB)) {
                preLoadData(orgId);
            } else {
                this.getModel().createNewEntryRow("entryentity");
            }
            // Removed right after so later manual date edits preload again.
            this.getPageCache().remove("switch_aqsb");
        } else if (SKSSQQ.equals(name) || SKSSQZ.equals(name)) {
            this.getModel().deleteEntryData("entryentity");
            // The changed date comes from the event and the other date from the model, because the
            // model may not yet hold the new value when this runs.
            Date skssqq = SKSSQQ.equals(name) ? ((newValue != null) ? (Date) newValue : null) : (Date) this.getModel().getValue(SKSSQQ);
            Date skssqz = SKSSQZ.equals(name) ? ((newValue != null) ? (Date) newValue : null) : (Date) this.getModel().getValue(SKSSQZ);
            String value = (String) this.getModel().getValue(DECLARETYPE);
            // Set to "true" only during a declare type switch.
            String switch_aqsb = this.getPageCache().get("switch_aqsb");
            // Snapping writes the corrected date and returns; that write fires this handler again,
            // which then passes the check and preloads. Example: a start date on the 15th is
            // rewritten to the 1st of that month, and only the second pass reloads rows.
            if (AQSB.equals(value)) {
                //起始日期不是月初时移动到月初，截止日期不是月末时移动到月末
                if (skssqq != null && SKSSQQ.equals(name) && !skssqq.equals(DateUtils.getFirstDateOfMonth(skssqq))) {
                    this.getModel().setValue(SKSSQQ, DateUtils.getFirstDateOfMonth(skssqq));
                    return;
                } else if (skssqz != null && SKSSQZ.equals(name) && !skssqz.equals(DateUtils.getLastDateOfMonth2(skssqz))) {
                    this.getModel().setValue(SKSSQZ, DateUtils.getLastDateOfMonth2(skssqz));
                    return;
                } else if (!"true".equals(switch_aqsb) && DateCheckUtils.checkDate(skssqq, skssqz, this.getView())) {
                    preLoadData(orgId);
                }
            } else {
                // Per-occurrence declaration uses a one-day period, so both dates are set to
                // whichever date was just chosen.
                this.getModel().setValue(SKSSQQ, newValue);
                this.getModel().setValue(SKSSQZ, newValue);
                this.getView().setVisible(Boolean.TRUE, "advconbaritemap", "advconbaritemap1");
            }
            // The provision plan is looked up by period, so a new period can show or hide the
            // dimension fields.
            refreshDimensionFieldsVisible();
        } else if (TAX_ITEM.equals(name)) {
            // The tax item cell is in the entry grid, so its row index drives every per-row write
            // below.
            int rowIndex = changeData.getRowIndex();
            // 清空 凭证号,计税金额,核定比例,处理方式
            Lists.newArrayList("voucherno", "calctaxamount", "verifyrate", "deductioncode").forEach(s -> this.getModel().setValue(s, null, rowIndex));
            // Clearing the tax item skips the defaults and only clears the sub item.
            DynamicObject taxItem = (DynamicObject) newValue;
            if (taxItem != null) {
                String number = taxItem.getString("number");
                String declaretype = (String) this.getModel().getValue(DECLARETYPE);
                if (ACSB.equals(declaretype)) {
                    this.getModel().setValue(TAXATION, "aqhz", rowIndex);
                } else if (AQSB.equals(declaretype)) {
                    if (org != null) {
                        // In periodic mode the taxation method and verify rate come from the
                        // organisation's card for that item; without a card entry they keep their
                        // previous values.
                        DynamicObject object = YhsUtils.getTaxItem(org, taxItem.getString("number"));
                        if (object != null) {
                            // isverify true maps to "hdzs" and false to "aqhz", the same mapping
                            // used in loadData, isCardExists and filterYhsEntity.
                            this.getModel().setValue(TAXATION, object.getBoolean("isverify") ? "hdzs" : "aqhz", rowIndex);
                            this.getModel().setValue("verifyrate", object.getBigDecimal("hdrate"), rowIndex);
                        }
                    }
                }
                // 处理方式查询初始化默认值
                this.getModel().setValue(DEDUCTIONCODE, getDefaultCode(taxItem), rowIndex);
                // 刷新应纳税额
                refreshYnse(rowIndex, (BigDecimal) this.getModel().getValue(VERIFYBASIS), taxItem);
                // 子目不属于当前税目时清空
                DynamicObject subtaxitem = (DynamicObject) this.getModel().getValue(SUB_TAX_ITEM, rowIndex);
                // A sub item is kept only when its parent number equals the new tax item number.
                if (subtaxitem != null && !StringUtils.equals(subtaxitem.getString("parent.number"), number)) {
                    this.getModel().setValue(SUB_TAX_ITEM, null, rowIndex);
                }
                // Zero-declare rows keep the blank voucher values from setEnable; other rows get
                // the tax item name, a count of 1 and the period end date.
                if (!zeroDeclare) {
                    this.getModel().setValue("vouchername", taxItem.getString("name"), rowIndex);
                    this.getModel().setValue("vouchernum", 1, rowIndex);
                    this.getModel().setValue("voucherdate", this.getModel().getValue(SKSSQZ), rowIndex);
                }
            } else {
                // 联动清空子目
                this.getModel().setValue(SUB_TAX_ITEM, null, rowIndex);
            }
        } else if (VERIFYBASIS.equals(name)) {
            // Editing the verify basis recomputes payable tax with the row's current tax item; an
            // empty item makes refreshYnse show an error instead.
            int rowIndex = changeData.getRowIndex();
            BigDecimal verifybasis = (BigDecimal) newValue;
            DynamicObject taxitem = (DynamicObject) this.getModel().getValue(TAX_ITEM, rowIndex);
            refreshYnse(rowIndex, verifybasis, taxitem);
        } else if (TAXOFFICE.equals(name)) {
            // A new tax office can change which existing sources and declaration status apply, so
            // periodic forms reload their card rows.
            String declaretype = (String) this.getModel().getValue(DECLARETYPE);
            if (AQSB.equals(declaretype)) {
                preLoadData(orgId);
            }
        }
    }

    /**
     * Forces periodic declaration with its default period, relaxes voucher requirements and locks
     * the declare type; the declare type write itself fires propertyChanged, which clears the grid
     * and preloads.
     */
    private void setZeroDeclareView() {
        this.getModel().setValue(DECLARETYPE, AQSB);
        initStartDateAndEndDate(AQSB);
        this.setMustInput(false);
        this.getView().setEnable(Boolean.valueOf(false), DECLARETYPE);
    }

    /**
     * Computes payable tax (ynse) for one row as rate times verify basis, taking the rate from the
     * sub item only for tax item 02001 on non-zero-declare organisations.
     */
    private void refreshYnse(int rowIndex, BigDecimal verifybasis, DynamicObject taxItem) {
        if (taxItem == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("税目不能为空", "YhsTaxSourceHandAddFormPlugin_4", "taxc-tcret", new Object[0]));
            return;
        }
        // The sub item is read from the model because only the tax item and verify basis are
        // passed in.
        String number = taxItem.getString("number");
        DynamicObject subtaxitem = (DynamicObject) this.getModel().getValue(SUB_TAX_ITEM, rowIndex);
        Object org = this.getModel().getValue(ORG);
        boolean zeroDeclare = false;
        if (null != org) {
            zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", ((DynamicObject) org).getLong("id"));
        }
        String taxrate;
        // Without a sub item, item 02001 falls back to the tax item's own rate.
        if ("02001".equals(number) && !zeroDeclare && subtaxitem != null) {
            taxrate = subtaxitem.getString("value");
        } else {
            taxrate = taxItem.getString("taxrate");
        }
        // Rates are text: a value ending in the per-mille sign is divided by 1000, any other value
        // is used as written.
        String replace = taxrate.replace("‰", "");
        BigDecimal bigDecimal = new BigDecimal(replace);
        // 如果是千分之五 这种 需要除于1000
        if (taxrate.contains("‰")) {
            // Example: "0.5‰" gives 0.5, divided by 1000 to 0.0005; with a verify basis of 20000
            // the product is 10.
            bigDecimal = bigDecimal.divide(BigDecimal.valueOf(1000));
        }
        // 应纳税额 = 税率*计税依据
        BigDecimal multiply = BigDecimalUtil.multiplyObject(bigDecimal, verifybasis == null ? BigDecimal.ZERO : verifybasis, 2);
        // An empty verify basis counts as zero, so the row shows zero payable tax instead of
        // keeping an old value.
        this.getModel().setValue("ynse", multiply, rowIndex);
    }

    /**
     * Saving happens only after the framework reports the confirm operation succeeded and validata
     * accepts the grid; the parent view gets the success message because this view is closed right
     * after.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if (BTNOK.equals(afterDoOperationEventArgs.getOperateKey())) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess() && this.validata()) {
                this.saveData();
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "YhsTaxSourceHandAddFormPlugin_5", "taxc-tcret", new Object[0]));
                this.getView().close();
                String operateName = ResManager.loadKDString("确定", "YhsTaxSourceHandAddFormPlugin_6", "taxc-tcret", new Object[0]);
                String operateDescription = ResManager.loadKDString("新增印花税税源成功", "YhsTaxSourceHandAddFormPlugin_7", "taxc-tcret", new Object[0]);
                // Writes an operation log entry for the add action against the tax source entity.
                OperatorDialogUtils.operateDialog("ccxws", YHS_TAX_SOURCE_INFO, operateName, operateDescription);
            }
        }
    }

    /**
     * Clicking the business dimension name opens a list of the row's dimension entity, narrowed to
     * the records mapped to this organisation for the period; the selection comes back through
     * closedCallBack.
     */
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof TextEdit && "bizdimensionname".equals(((TextEdit) source).getKey())) {
            // Works on the grid's current row, so the name box acts for the row the user has
            // focused.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject bizdimensiontype = (DynamicObject) this.getModel().getValue("bizdimensiontype", rowIndex);
            if (bizdimensiontype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("业务维度为空", "YhsTaxSourceHandAddFormPlugin_8", "taxc-tcret", new Object[0]));
                return;
            }
            DynamicObject taxorg = (DynamicObject) this.getModel().getValue("org");
            Date skssqq = (Date) this.getModel().getValue(SKSSQQ);
            Date skssqz = (Date) this.getModel().getValue(SKSSQZ);
            if (taxorg == null || skssqq == null || skssqz == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写基本信息", "YhsTaxSourceHandAddFormPlugin_9", "taxc-tcret", new Object[0]));
                return;
            }
            // The dimension type's id is used as the entity name of the list to open.
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(bizdimensiontype.getString("id"), false);
            Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(bizdimensiontype.getString("id")).getAllFields();
            // Enable and status filters apply only when the listed entity actually declares those
            // fields, checked from its metadata.
            if (allFields.get("enable") != null)
                listShowParameter.getListFilterParameter().setFilter(new QFilter("enable", "=", "1"));
            if (allFields.get("status") != null)
                listShowParameter.getListFilterParameter().setFilter(new QFilter("status", "=", "C"));

            // Mapping data is keyed by dimension entity id; each entry carries a businessid that
            // limits which records appear.
            Map<String, List<Map<String, Object>>> map = TaxcOrgMappingDataServiceHelper.getOrgMappingByOrgIdAndCategoryId(taxorg.getLong("id"), BaseTaxCategory.YHS, skssqq, skssqz).getData();
            if (EmptyCheckUtils.isNotEmpty(map) && EmptyCheckUtils.isNotEmpty(map.get(bizdimensiontype.getString("id")))) {
                List<Object> businessid = map.get(bizdimensiontype.getString("id")).stream().map(e -> e.get("businessid")).collect(Collectors.toList());
                listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", businessid));
            } else {
                // An always-false filter shows an empty list when the organisation has no mapping
                // for this dimension type.
                listShowParameter.getListFilterParameter().setFilter(QFilter.of("1!=1"));
            }
            // The action id "bizdimensionname" is what closedCallBack matches to route the
            // selection back.
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "bizdimensionname"));
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * Only the first selected record is used; its name and primary key go into the current row's
     * name and id columns.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("bizdimensionname".equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (EmptyCheckUtils.isNotEmpty(returnData)) {
                // Uses the current row at close time, so changing focus while the list is open
                // writes to the newly focused row.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                this.getModel().setValue("bizdimensionname", returnData.get(0).getName(), rowIndex);
                this.getModel().setValue("bizdimensionid", returnData.get(0).getPrimaryKeyValue(), rowIndex);
            }
        }
    }

    /**
     * Builds one tcret_yhs_tax_source_info object per grid row from header fields and row values,
     * computes rate, deduction and pay type, and saves them all in one call. Runs only after
     * validata has passed.
     */
    private void saveData() {
        IDataModel model = this.getModel();
        List<DynamicObject> saveDatas = new ArrayList<>();
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        Object org = model.getValue(ORG);
        boolean zeroDeclare = false;
        if (null != org) {
            zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", ((DynamicObject) org).getLong("id"));
        }
        // Header values such as org, period, tax office and declare type are copied into every
        // record, so each saved row is self-contained.
        for (DynamicObject dynamicObject : entryentity) {
            // A fresh object is created per row; it has no id yet, so the save inserts new
            // records.
            DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(YHS_TAX_SOURCE_INFO));
            // 组织
            summary.set(ORG, org);
            // 会计主体
            summary.set("accountorg", dynamicObject.get("accountorg"));
            // 业务维度
            summary.set("bizdimensiontype", dynamicObject.get("bizdimensiontype"));
            // 业务维度
            summary.set("bizdimensionname", dynamicObject.get("bizdimensionname"));
            // 业务维度
            summary.set("bizdimensionid", dynamicObject.get("bizdimensionid"));
            // 税目
            DynamicObject taxitem = dynamicObject.getDynamicObject(TAX_ITEM);
            summary.set(TAX_ITEM, taxitem);
            // 开始日期
            Date skssqq = (Date) model.getValue(SKSSQQ);
            // 结束日期
            Date skssqz = (Date) model.getValue(SKSSQZ);
            // Dates are truncated so stored periods compare by day, matching the equality filters
            // in getExistsTaxSourceList and existsTaxSource.
            summary.set(SKSSQQ, DateUtils.trunc(skssqq));
            summary.set(SKSSQZ, DateUtils.trunc(skssqz));
            summary.set(TAXOFFICE, model.getValue(TAXOFFICE));
            //单据编码
            String billno = CodeRuleServiceHelper.getNumber(YHS_TAX_SOURCE_INFO, summary, null);
            summary.set("billno", billno);

            // 申报类型
            String declaretype = (String) model.getValue(DECLARETYPE);
            // Per-occurrence sources get tax limit "single"; periodic ones get a limit derived
            // from the period span.
            summary.set(DECLARETYPE, declaretype);

            // 纳税期限
            summary.set("taxlimit", ACSB.equals(declaretype) ? "single" : DateUtils.getTaxLimit(skssqq, skssqz));
            // 凭证编号
            summary.set("voucherno", dynamicObject.getString("voucherno"));
            // 凭证日期
            summary.set("voucherdate", dynamicObject.getDate("voucherdate"));

            // 单据状态
            summary.set("billstatus", "A");
            // 创建时间
            summary.set("createtime", new Date());
            // 数据来源
            summary.set("datasource", "useradd");
            // 征收方式
            summary.set(TAXATION, dynamicObject.getString(TAXATION));
            // 核定征收比例
            summary.set("verifyrate", dynamicObject.getString("verifyrate"));
            // 计税金额
            summary.set("calctaxamount", dynamicObject.getBigDecimal("calctaxamount"));
            //处理方式
            DynamicObject deductioncode = dynamicObject.getDynamicObject(DEDUCTIONCODE);
            summary.set(DEDUCTIONCODE, deductioncode);
            // 凭证名称
            summary.set("vouchername", dynamicObject.get("vouchername"));
            // 对方书立人名称
            summary.set("dfslrmc", dynamicObject.get("dfslrmc"));
            // 对方书立人纳税识别号
            summary.set("dfslrnssbh", dynamicObject.get("dfslrnssbh"));
            // 对方书立人实缴金额
            summary.set("dfslrsjje", dynamicObject.get("dfslrsjje"));
            // yjse and the counterparty amount are copied as entered; zero-declare rows hold 0
            // from setEnable.
            summary.set("yjse", dynamicObject.get("yjse"));

            summary.set("actualsettleamount", dynamicObject.get("actualsettleamount"));
            // The settle date is truncated only when present; a missing one stays unset.
            if (dynamicObject.get("actualsettledate") != null) {
                summary.set("actualsettledate", DateUtils.trunc(dynamicObject.getDate("actualsettledate")));
            }
            summary.set("vouchernum", dynamicObject.get("vouchernum"));
            // 子目
            DynamicObject subtaxitem = dynamicObject.getDynamicObject(SUB_TAX_ITEM);
            summary.set(SUB_TAX_ITEM, subtaxitem);

            summary.set("voucherdate", dynamicObject.get("voucherdate"));
            // Rate selection follows refreshYnse so the stored rate matches the one behind ynse.
            String number = taxitem.getString("number");
            String taxrate;
            if ("02001".equals(number) && !zeroDeclare) {
                taxrate = subtaxitem.getString("value");
            } else {
                taxrate = taxitem.getString("taxrate");
            }
            summary.set("taxrate", taxrate);
            summary.set(VERIFYBASIS, dynamicObject.get(VERIFYBASIS));
            // 应纳税额
            BigDecimal ynse = (BigDecimal) dynamicObject.get("ynse");
            summary.set("ynse", ynse);
            // Deduction type "1" deducts the whole payable tax and "2" half of it; any other type
            // leaves deducttax unset, while rows with no deduction code store zero.
            if (deductioncode != null) {
                //减免税额（计算所得）
                DynamicObject deduction = deductioncode;
                String deductiontype = deduction.getString("deductiontype");
                // Switching on the type string means a deduction record with no type stops the
                // save.
                switch (deductiontype) {
                    case "1":
                        summary.set("deducttax", ynse);
                        break;
                    case "2":
                        // Code "2" halves the payable tax and rounds half-up to 2 decimals.
                        // For example 10.05 / 2 = 5.025, which becomes 5.03.
                        // Dividing by 2 always terminates, so the unscaled divide is exact before
                        // rounding.
                        summary.set("deducttax", ynse.divide(BigDecimal.valueOf(2)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        break;
                    default:
                        break;
                }
            } else {
                summary.set("deducttax", BigDecimal.ZERO);
            }
            // Pay type is "bdjn" when YhsAccountServiceHelper accepts the org and tax office pair
            // and "ydjn" otherwise.
            if (YhsAccountServiceHelper.verifyTaxoffice(model.getValue(ORG), model.getValue(TAXOFFICE))) {
                summary.set("paytype", "bdjn");
            } else {
                summary.set("paytype", "ydjn");
            }
            saveDatas.add(summary);
        }
        // An empty grid passes validata but produces no save call.
        if (saveDatas.size() > 0) {
            SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Checks the form before saving and stops at the first failing rule, showing its message and
     * returning false; true means saveData may run. Order matters because later checks read tax
     * items that an earlier check proved present.
     */
    private boolean validata() {
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        DynamicObject taxoffice = (DynamicObject) this.getModel().getValue(TAXOFFICE);
        // The main-data check runs only when an organisation is set.
        if (org != null) {
            // 组织校验 是否启用 是否审核
            if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "YhsTaxSourceHandAddFormPlugin_10", "taxc-tcret", new Object[0]));
                return false;
            }
        }

        // Periodic periods are checked by DateCheckUtils, which reports its own message on
        // failure.
        String declaretype = (String) this.getModel().getValue(DECLARETYPE);
        Date skssqq = (Date) this.getModel().getValue(SKSSQQ);
        Date skssqz = (Date) this.getModel().getValue(SKSSQZ);
        // 按期申报时校验所属期
        if (AQSB.equals(declaretype) && !DateCheckUtils.checkDate(skssqq, skssqz, this.getView())) {
            return false;
        }
        // An empty grid is accepted here and skips every row rule.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryentity)) {
            return true;
        }
        // Must come first: the rules below read the tax item of every row.
        boolean anyMatch = entryentity.stream().anyMatch(s -> s.getDynamicObject(TAX_ITEM) == null);
        if (anyMatch) {
            this.getView().showErrorNotification(ResManager.loadKDString("税目不能为空", "YhsTaxSourceHandAddFormPlugin_4", "taxc-tcret", new Object[0]));
            return false;
        }
        // 判断税目02001的行是否有子目为空
        boolean anyMatch1 = entryentity.stream().anyMatch(s -> "02001".equals(s.getDynamicObject(TAX_ITEM).getString("number")) && null == s.getDynamicObject(SUB_TAX_ITEM));
        // 零申报组织的处理
        boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", org.getLong("id"));
        // Zero-declare organisations may leave the 02001 sub item empty, matching refreshYnse and
        // saveData, which then use the item's own rate.
        if (anyMatch1 && !zeroDeclare) {
            this.getView().showErrorNotification(ResManager.loadKDString("产权转移书据的子目不能为空", "YhsTaxSourceHandAddFormPlugin_11", "taxc-tcret", new Object[0]));
            return false;
        }

        // Voucher dates are required only outside zero-declare mode, where setEnable blanks them.
        boolean anyMatch2 = entryentity.stream().anyMatch(s -> null == s.get("voucherdate"));
        if (anyMatch2 && !zeroDeclare) {
            this.getView().showErrorNotification(ResManager.loadKDString("应税凭证书立日期不能为空", "YhsTaxSourceHandAddFormPlugin_12", "taxc-tcret", new Object[0]));
            return false;
        }

        // The required flag set by refreshDimensionFieldsVisible is read back here, so rows need a
        // dimension name only when the provision plan demanded one.
        FieldProp property = (FieldProp) this.getModel().getProperty("bizdimensionname");

        boolean mustInput = property.isMustInput();
        if (mustInput) {
            boolean anyMatch3 = entryentity.stream().anyMatch(s -> EmptyCheckUtils.isEmpty(s.getString("bizdimensionname")));
            if (anyMatch3) {
                this.getView().showErrorNotification(ResManager.loadKDString("业务维度值不能为空", "YhsTaxSourceHandAddFormPlugin_13", "taxc-tcret", new Object[0]));
                return false;
            }
        }

        // For rows with a voucher count of exactly 1, counterparty name and tax id must be both
        // filled or both empty.
        for (DynamicObject entity : entryentity) {
            long vouchernum = entity.getLong("vouchernum");
            if (vouchernum == 1) {
                String dfslrmc = entity.getString("dfslrmc");
                String dfslrnssbh = entity.getString("dfslrnssbh");
                if (StringUtils.isNotBlank(dfslrmc) || StringUtils.isNotBlank(dfslrnssbh)) {
                    if (StringUtils.isBlank(dfslrmc)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请按要求填写“对方书立人名称”。", "YhsTaxSourceHandAddFormPlugin_14", "taxc-tcret", new Object[]{}));
                        return false;
                    }
                    if (StringUtils.isBlank(dfslrnssbh)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请按要求填写“对方书立人纳税识别号（统一社会信用代码）”。", "YhsTaxSourceHandAddFormPlugin_15", "taxc-tcret", new Object[]{}));
                        return false;
                    }
                }
            }
        }

        // Rows with tax item 013 or 014 need a calculated tax amount that fits the pattern field;
        // the message names the first failing row's tax item.
        List<DynamicObject> numbers = entryentity.stream().filter(s -> Lists.newArrayList("013", "014").contains(s.getDynamicObject(TAX_ITEM).getString("number"))).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(numbers)) {
            // The amount is turned into text via BigDecimal.toString, so scale matters: 100.00
            // matches the pattern while 100.5 does not.
            Optional<DynamicObject> any = numbers.stream().filter(s -> !isNumericSend(s.getBigDecimal("calctaxamount").toString())).findAny();
            if (any.isPresent()) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s的计税金额的值必须是正整数，请修改。", "YhsTaxSourceHandAddFormPlugin_17", "taxc-tcret", new Object[0]), any.get().getDynamicObject(TAX_ITEM).getString("name")));
                return false;
            }
        }

        // 多条数据校验
        if (AQSB.equals(declaretype)) {
            // 多条数据时 相同的税目、子目、征收方式、减免政策 不允许添加
            Map<String, List<DynamicObject>> groups = entryentity.stream().collect(Collectors.groupingBy(s -> getDynamicObjectStringFunction(s)));
            List<Map.Entry<String, List<DynamicObject>>> filterGroups = groups.entrySet().stream().filter(s -> s.getValue().size() > 1).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(filterGroups)) {
                List<String> seqs = filterGroups.stream().map(s -> {
                    String rows = s.getValue().stream().map(a -> a.getString("seq")).collect(Collectors.joining(","));
                    return rows;
                }).collect(Collectors.toList());
                // Sequence numbers are joined with commas inside a group and groups with "|"
                // inside 【】; rows 1 and 3 sharing one key and rows 2 and 5 another give 【1,3|2,5】.
                String rows = seqs.stream().sorted().collect(Collectors.joining("|", "【", "】"));
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行数据重复，相同税目、子目、征收方式和减免政策只可新增一条税源数据，请修改。", "YhsTaxSourceHandAddFormPlugin_18", "taxc-tcret", new Object[0]), rows));
                return false;
            }
            // 查询印花税税种卡片
            List<DynamicObject> yhsEntity = YhsUtils.queryYhsEntity(org.getLong("id"), skssqq, skssqz, AQSB);
            // A periodic source needs at least one card entry in force for the period.
            if (CollectionUtils.isEmpty(yhsEntity)) {
                this.getView().showErrorNotification(ResManager.loadKDString("税种卡片没有维护", "YhsTaxSourceHandAddFormPlugin_19", "taxc-tcret", new Object[0]));
                return false;
            }
            // 添加单条数据时 判断是否存在数据
            Optional<DynamicObject> exists = entryentity.stream().filter(entry -> existsTaxSource(entry, org.getLong("id"), skssqq, skssqz, taxoffice)).findFirst();
            // Reports the first row whose combination is already stored for this org, period and
            // tax office.
            if (exists.isPresent()) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行税源已存在，请直接修改已有的税源数据，不支持新增重复税源。", "YhsTaxSourceHandAddFormPlugin_20", "taxc-tcret", new Object[0]), exists.get().getString("seq")));
                return false;
            }
            // 再判断印花税卡片里是否存在当前属期生效得数据
            Optional<DynamicObject> first = entryentity.stream().filter(s -> !isCardExists(skssqq, skssqz, s, yhsEntity)).findFirst();
            // Each row must match a card entry with the same item, verify rate and taxation whose
            // validity covers the whole period; the message names the first row that does not.
            if (first.isPresent()) {
                String name = first.get().getDynamicObject(TAX_ITEM).getString("name");
                String taxation = first.get().getString(TAXATION);
                // Any taxation other than "aqhz", compared ignoring case, is reported with the
                // verified-collection label.
                String taxatonName = taxation.equalsIgnoreCase("aqhz") ? ResManager.loadKDString("按期汇总", "YhsTaxSourceHandAddFormPlugin_21", "taxc-tcret", new Object[0]) : ResManager.loadKDString("核定征收", "YhsTaxSourceHandAddFormPlugin_22", "taxc-tcret", new Object[0]);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("印花税税种卡片中不存在当前属期生效的%1$s,%2$s的数据，请修改税目、征收方式、核定比例等相关信息，或前往印花税税种卡片中维护本次需要新增的税目数据。", "YhsTaxSourceHandAddFormPlugin_23", "taxc-tcret", new Object[0]), name, taxatonName));
                return false;
            }
        } else if (ACSB.equals(declaretype)) {
            // Every per-occurrence row needs a calculated tax amount above zero.
            boolean allMatch = entryentity.stream().allMatch(s -> s.getBigDecimal("calctaxamount").compareTo(BigDecimal.ZERO) > 0);
            if (!allMatch) {
                this.getView().showErrorNotification(ResManager.loadKDString("【计税金额】必须大于0", "YhsTaxSourceHandAddFormPlugin_24", "taxc-tcret", new Object[0]));
                return false;
            }
            // Rows with a voucher date must carry the period start date, compared as formatted
            // text; rows without one are skipped.
            allMatch = entryentity.stream().filter(s -> s.getDate("voucherdate") != null).allMatch(s -> DateUtils.format(s.getDate("voucherdate")).equals(DateUtils.format(skssqq)));
            if (!allMatch) {
                this.getView().showErrorNotification(ResManager.loadKDString("按次申报的税源数据的应税凭证书立日期需要与所属税期保持一致，请修改", "YhsTaxSourceHandAddFormPlugin_25", "taxc-tcret", new Object[0]));
                return false;
            }
            // Rows using verified collection ("hdzs") need a verify rate above zero.
            boolean match = entryentity.stream().anyMatch(s -> s.getString(TAXATION).equals("hdzs") &&
                s.getBigDecimal("verifyrate").compareTo(BigDecimal.ZERO) <= 0);
            if (match) {
                this.getView().showErrorNotification(ResManager.loadKDString("核定征收时核定比例必须大于0", "YhsTaxSourceHandAddFormPlugin_26", "taxc-tcret", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether any card entry matches the row's tax item number, verify rate and taxation and
     * is in force for the whole period.
     */
    private boolean isCardExists(Date skssqq, Date skssqz, DynamicObject dynamicObject, List<DynamicObject> yhsEntity) {
        String number = dynamicObject.getDynamicObject(TAX_ITEM).getString("number");
        String taxation = dynamicObject.getString(TAXATION);
        BigDecimal verifyrate = dynamicObject.getBigDecimal("verifyrate");
        // Rates are compared with compareTo, so 0.5 and 0.50 count as equal.
        return yhsEntity.stream().anyMatch(s -> {
            boolean sameItem = s.getDynamicObject("taxrate").getString("number").equals(number);
            boolean sameRate = s.getBigDecimal("hdrate").compareTo(verifyrate) == 0;
            boolean sameTaxation = (s.getBoolean("isverify") ? "hdzs" : "aqhz").equals(taxation);
            Date startdate = s.getDate("effectivedate");
            Date enddate = s.getDate("expirydate");
            // The card must start on or before the period start and end on or after the period
            // end; a card ending mid-period does not count.
            boolean coversPeriod = !startdate.after(skssqq) && !enddate.before(skssqz);
            return sameItem && sameRate && sameTaxation && coversPeriod;
        });
    }

    /**
     * Builds the duplicate key for validata from tax item number, taxation, deduction code number
     * and sub item number, in that order.
     */
    private String getDynamicObjectStringFunction(DynamicObject s) {
        DynamicObject taxItem = s.getDynamicObject(TAX_ITEM);
        DynamicObject subtaxitem = s.getDynamicObject(SUB_TAX_ITEM);
        DynamicObject deductioncode = s.getDynamicObject(DEDUCTIONCODE);
        // A missing deduction code gives an empty part and a missing sub item gives "empty", so
        // item N with "aqhz" and neither gives "N_aqhz__empty".
        return String.format("%s_%s_%s_%s", taxItem.getString("number"), s.getString("taxation"), deductioncode != null ? deductioncode.getString("number") : "", subtaxitem != null ? subtaxitem.getString("number") : "empty");
    }

    /**
     * Public and static so the pattern check can be called without a form instance; it tests the
     * whole string, not a prefix.
     */
    public static boolean isNumericSend(String str) {
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }

    /**
     * Rebuilds the grid from the organisation's periodic tax-category card entries for the period,
     * skipping items that already have a stored source. Does nothing if org or either date is
     * missing, and adds rows only when the organisation has stamp duty enabled.
     */
    public void loadData(Long orgId, Date startDate, Date endDate) {
        if (orgId == null || startDate == null || endDate == null) {
            return;
        }
        // 零申报组织的处理
        boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", orgId);
        // 查询已存在的税源
        Map<String, DynamicObject> filterTaxSourceList = getExistsTaxSourceList(orgId, startDate, endDate);

        // When stamp duty is not enabled the existing grid is left untouched.
        Boolean yhsEnable = (Boolean) TaxcMainDataServiceHelper.isTaxcMainYhsEnableByOrgId(orgId).getData();
        if (yhsEnable) {
            // Returns card entries in force for the period minus those whose item and taxation
            // already have a stored source.
            List<DynamicObject> yhsEntity = filterYhsEntity(orgId, startDate, endDate, filterTaxSourceList);
            if (CollectionUtils.isEmpty(yhsEntity)) {
                this.getModel().deleteEntryData("entryentity");
            } else {
                String bizdimensiontype = "";
                // The business dimension type is derived the same way as in
                // refreshDimensionFieldsVisible but stored only on the generated rows, not in the
                // page cache.
                TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(orgId), BaseTaxCategory.YHS, AccrualConstant.TAXSYSTEM_CHINA, startDate, endDate);
                if (EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                    DynamicObject entry = taxResult.getData().get(0);
                    long provisionId = entry.getLong("ruleentity.rule");
                    DynamicObject provision = BusinessDataServiceHelper.loadSingleFromCache(provisionId, "itp_proviston_plan");
                    String provisiondimension = provision.getString("provisiondimension");
                    if (provision.getBoolean("isdimprovision") && provisiondimension.contains("businessdimension")) {
                        // 获取设置中的业务维度
                        DynamicObjectCollection businessdimensions = provision.getDynamicObjectCollection("businessdimension");
                        if (EmptyCheckUtils.isNotEmpty(businessdimensions)) {
                            // 获取业务维度的mapobject
                            DynamicObject basedata = businessdimensions.get(0).getDynamicObject("fbasedataid");
                            bizdimensiontype = basedata.getString("mapobject.id");
                        }
                    }
                }
                // The grid is cleared and then given exactly one row per card entry so row index
                // equals position in the list.
                this.getModel().deleteEntryData("entryentity");
                // Index runs in the same order as yhsEntity, so row 0 holds the first card entry.
                this.getModel().batchCreateNewEntryRow("entryentity", yhsEntity.size());
                int index = 0;
                for (DynamicObject object : yhsEntity) {
                    // isfixed "1" marks generated rows, which beforeDoOperation refuses to delete.
                    this.getModel().setValue("isfixed", "1", index);
                    this.getModel().setValue(TAX_ITEM, object.get("taxrate"), index);
                    this.getModel().setValue(TAXATION, object.getBoolean("isverify") ? "hdzs" : "aqhz", index);
                    this.getModel().setValue("verifyrate", object.get("hdrate"), index);
                    this.getModel().setValue(DEDUCTIONCODE, getDefaultCode(object.getDynamicObject("taxrate")), index);
                    this.getModel().setValue("vouchername", object.get("taxrate") != null ? object.getDynamicObject("taxrate").get("name") : "", index);
                    this.getModel().setValue("voucherdate", endDate, index);
                    this.getModel().setValue("bizdimensiontype", bizdimensiontype, index);
                    // Zero-declare rows are then locked and blanked through setEnable, overwriting
                    // the voucher name and date just written.
                    if (zeroDeclare) {
                        this.setEnable(index);
                    }
                    // Item, taxation and rate come from the card and are locked so the row keeps
                    // matching its card entry in isCardExists.
                    this.getView().setEnable(Boolean.FALSE, index, new String[]{TAX_ITEM, TAXATION, "verifyrate"});
                    index++;
                }
            }
        }
    }

    /**
     * 默认处理方式
     */
    private Long getDefaultCode(DynamicObject taxrate) {
        // Only tax item numbers 012 and 013 get a preset deduction code; any other number returns
        // null and leaves the deduction empty.
        String number = taxrate.getString("number");
        if (number.equals("012")) {
            return getDeductiontype("09129906");
        } else if (number.equals("013")) {
            return getDeductiontype("09129907");
        }
        return null;
    }

    /**
     * Looks up a tpo_taxdeduction record by number and returns its id.
     */
    public Long getDeductiontype(String number) {
        QFilter idFilter = new QFilter("number", "=", number);
        DynamicObject taxdeduction = QueryServiceHelper.queryOne("tpo_taxdeduction", "id,deductiontype", new QFilter[]{idFilter});
        if (taxdeduction != null) {
            return taxdeduction.getLong("id");
        }
        // Returns 0 when no record matches, so a row can then hold 0 instead of null;
        // existsTaxSource's null-or-zero filter covers stored rows with either value.
        return 0L;
    }

    /**
     * Fetches periodic card entries for the organisation and period and drops those already
     * covered by a stored source; a null query result becomes an empty collection.
     */
    private List<DynamicObject> filterYhsEntity(Long orgId, Date startDate, Date endDate,
                                                Map<String, DynamicObject> filterTaxSourceList) {
        List<DynamicObject> yhsEntity = YhsUtils.queryYhsEntity(orgId, startDate, endDate, "aqsb");
        if (yhsEntity == null)
            return new DynamicObjectCollection();
        // The key joins the card's tax item number with its derived taxation, the same form
        // getExistsTaxSourceList builds from stored rows.
        yhsEntity = yhsEntity.stream().filter(s -> {
            if (filterTaxSourceList.isEmpty()) {
                return true;
            }
            // Example: item N on a verified card gives "Nhdzs", which is dropped if a stored
            // source for N used "hdzs".
            String key = s.getDynamicObject("taxrate").getString("number") + (s.getBoolean("isverify") ? "hdzs" : "aqhz");
            return !filterTaxSourceList.containsKey(key);
        }).collect(Collectors.toList());
        return yhsEntity;
    }

    /**
     * 验证申报表状态，状态为B或C时不允许新增税源
     *
     * @param org    税务组织
     * @param skssqq 所属期起
     * @param skssqz 所属期止
     * @return true:可以执行查询操作
     */
    private boolean validSbbStatus(DynamicObject org, Date skssqq, Date skssqz) {
        // Reads the tax office from the model, so the status check follows the tax office
        // currently on the form.
        DynamicObject taxoffice = (DynamicObject) this.getModel().getValue(TAXOFFICE);
        String billStatus = YhsUtils.getSbbBillStatus(org.getLong("id"), skssqq, skssqz, taxoffice);
        // 已提交 已审核 不允许新增 但是可以查看
        if ("C".equals(billStatus) || "B".equals(billStatus)) {
            // On a blocked period the grid is emptied, the two toolbar items hidden and an error
            // naming the organisation and period shown.
            String orgName = org.getString("name");
            String sq = String.format("【%s~%s】", DateUtils.format(skssqq), DateUtils.format(skssqz));
            String msg = String.format(ResManager.loadKDString("%1$s组织%2$s税期已提交审核，不支持新增税源。", "YhsTaxSourceHandAddFormPlugin_27", "taxc-tcret", new Object[0]), orgName, sq);
            // Clearing here means even rows added earlier disappear once the declaration is found
            // submitted.
            this.getModel().deleteEntryData("entryentity");
            this.getView().setVisible(Boolean.FALSE, new String[]{"advconbaritemap", "advconbaritemap1"});
            this.getView().showErrorNotification(msg);
            return false;
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"advconbaritemap", "advconbaritemap1"});
            return true;
        }
    }

    /**
     * Sets the default period for a declare type: periodic uses the whole season that contained
     * the date three months back, per-occurrence uses today for both dates.
     */
    private void initStartDateAndEndDate(String declaretype) {
        if (AQSB.equals(declaretype)) {
            // Going back three months lands in the previous season, so the default period is the
            // season before the current one.
            Date lastMonth = DateUtils.addMonth(new Date(), -3);
            this.getModel().setValue(SKSSQQ, DateUtils.getFirstDateOfSeason(lastMonth));
            this.getModel().setValue(SKSSQZ, DateUtils.trunc(DateUtils.getLastDateOfSeason(lastMonth)));
        } else {
            // Truncated so start and end compare equal as one day.
            Date now = DateUtils.trunc(new Date());
            this.getModel().setValue(SKSSQQ, now);
            this.getModel().setValue(SKSSQZ, now);
        }
    }

    /**
     * 获取已存在的税源.
     * <p>
     * 本方法用于查询指定组织在指定所属期内的税源信息.
     * 查询结果映射到一个以税目编码和征收方式为键的Map中， 以便于后续的数据处理和查询.
     *
     * @param org     组织ID，用于筛选特定组织的税源信息.
     * @param skssqq  所属期起.
     * @param skssqz  所属期止.
     * @return 返回一个Map对象，其中包含查询到的税源信息. Map的键由税目编码和征收方式组合构成.
     */
    public Map<String, DynamicObject> getExistsTaxSourceList(Long org, Date skssqq, Date skssqz) {
        // Holds one stored record per tax item number plus taxation key.
        Map<String, DynamicObject> result = new HashMap<>(16);

        //过滤条件
        QFilter orgIdFilter = new QFilter(ORG, "=", org);
        // The stored end is compared with the month-end of skssqz, so a period end that is not a
        // month-end still finds month-aligned records.
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq)
                .and("skssqz", "=", DateUtils.getLastDateOfMonth2(skssqz));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcret_yhs_tax_source_info",
                "taxitem.number as number,taxation", new QFilter[]{orgIdFilter, dateFilter});
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            // computeIfAbsent keeps the first record seen for each key; later duplicates are
            // ignored.
            dynamicObjects.stream().forEach(s -> {
                result.computeIfAbsent(s.getString("number") + s.getString(TAXATION), v -> s);
            });
        }
        return result;
    }

    /**
     * 判断指定的税源是否存在
     * <p>
     * 该方法通过检查税源数据库中是否存在与给定参数匹配的记录，来判断税源是否存在 参数包括组织、所属期、税目、征收方式、子目、减免代码、核算组织、业务维度ID和税务机关
     *
     * @param entry    税源条目对象
     * @param org      组织ID
     * @param skssqq   纳税期起始日期
     * @param skssqz   纳税期截止日期
     * @param taxoffice 税务机关
     * @return 如果指定的税源存在，则返回true；否则返回false.
     */
    public boolean existsTaxSource(DynamicObject entry, Long org, Date skssqq, Date skssqz, DynamicObject taxoffice) {
        // 提取税源条目对象中的各个属性值
        Long taxItem = entry.getDynamicObject(TAX_ITEM).getLong("id");
        // The sub item id, accounting org id and dimension id are compared directly, so a row with
        // none of them only matches stored records with the same empty values.
        String taxation = entry.getString(TAXATION);
        DynamicObject deductioncode = entry.getDynamicObject(DEDUCTIONCODE);
        // Read through a path so a missing sub item gives a value from getLong rather than an
        // error from dereferencing null.
        Long subtaxitem = entry.getLong("subtaxitem.id");
        long accountorg = entry.getLong("accountorg.id");
        Object bizdimensionid = entry.get("bizdimensionid");

        // 构建查询过滤器，用于在数据库中查找匹配的税源信息

        QFilter orgIdFilter = new QFilter(ORG, "=", org);
        // Uses the same month-end end-date rule as getExistsTaxSourceList.
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and("skssqz", "=", DateUtils.getLastDateOfMonth2(skssqz));
        QFilter taxItemFilter = new QFilter("taxitem", "=", taxItem);
        QFilter subTaxItemFilter = new QFilter(SUB_TAX_ITEM, "=", subtaxitem);
        QFilter taxationFilter = new QFilter(TAXATION, "=", taxation);
        QFilter accountorgFilter = new QFilter("accountorg", "=", accountorg);
        QFilter bizdimensionidFilter = new QFilter("bizdimensionid", "=", bizdimensionid);

        // 组合所有过滤条件
        QFilter filter = orgIdFilter.and(dateFilter).and(taxItemFilter).and(taxationFilter).and(subTaxItemFilter).and(accountorgFilter).and(bizdimensionidFilter);

        // 根据减免代码是否存在，动态添加到过滤条件中
        if (deductioncode != null) {
            // With a deduction code the match is on its id.
            QFilter deductioncodeFilter = new QFilter(DEDUCTIONCODE, "=", deductioncode.getLong("id"));
            filter.and(deductioncodeFilter);
        } else {
            // 如果减免代码为空，需要检查数据库中减免代码字段是空还是0的情况
            QFilter deductioncodeFilter = new QFilter(DEDUCTIONCODE, "is null", null).or(new QFilter(DEDUCTIONCODE, "=", 0L));
            // Without a code both null and 0 are matched, covering rows that stored 0 from
            // getDeductiontype.
            filter.and(deductioncodeFilter);
        }

        // Tax office narrows the match only when set; without one, records under any tax office
        // count.
        if (taxoffice != null) {
            QFilter taxofficeFilter = new QFilter(TAXOFFICE, "=", taxoffice.getLong("id"));
            filter.and(taxofficeFilter);
        }

        // 在数据库中查询是否存在匹配的税源信息
        return QueryServiceHelper.exists("tcret_yhs_tax_source_info", new QFilter[]{filter});
    }

    /**
     * Entry point for the periodic reload: checks the organisation, then the declaration status,
     * then calls loadData with the model's current period.
     */
    private void preLoadData(Long orgId) {
        // 如果组织id为空 则提示先选中税务组织
        if (orgId == null || orgId == 0) {
            // orgId 0 is the value propertyChanged passes when the organisation is empty, so both
            // it and null show the prompt.
            this.getView().showErrorNotification(ResManager.loadKDString("请先选中税务组织", "YhsTaxSourceHandAddFormPlugin_0", "taxc-tcret", new Object[0]));
            return;
        }
        // 判断申报表状态
        boolean canAddSource = validSbbStatus((DynamicObject) this.getModel().getValue(ORG), (Date) this.getModel().getValue(SKSSQQ), (Date) this.getModel().getValue(SKSSQZ));
        // A blocked period leaves the grid empty.
        if (canAddSource) {
            loadData(orgId, (Date) this.getModel().getValue(SKSSQQ), (Date) this.getModel().getValue(SKSSQZ));
        } else {
            this.getModel().deleteEntryData("entryentity");
        }
    }
}
