/*
 * Drives a form for entering stamp-tax ledger lines for one tax organization and saves each entry
 * row as its own tcret_yhs_tax_account record. afterCreateNewData resolves the organization,
 * rejects organizations set to zero declaration, loads the tax office and caches the pay type in
 * the page cache. propertyChanged and refreshDimensionFieldsVisible then keep row defaults, period
 * dates and the required or visible state of fields in step with declaretype, the period and the
 * organization's provision share plan. The "paytype" and "bizdimensiontype" page-cache keys carry
 * values from those steps to setValue and afterAddRow. The bizdimensionname click opens a filtered
 * list whose close callback fills the row, and a successful btnok runs saveData before the form
 * returns to its parent and closes.
 */
package kd.taxc.tcret.formplugin.taxsource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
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
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.taxsource.BeforeF7FilterHelper;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;
import kd.taxc.tcret.common.utils.DateCheckUtils;
import kd.taxc.tcret.common.utils.YhsUtils;

/**
 * Registers itself as the F7 listener for several basedata fields, and beforeF7Select sends each
 * of those events to BeforeF7FilterHelper, so lookup filtering is not done in this class.
 */
public class YhsTaxAccountSavePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String TCRET_YHS_TAX_ACCOUNT = "tcret_yhs_tax_account";
    private static final String BTNOK = "btnok";
    private static final String ORG = "org";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";
    private static final String TAXOFFICE = "taxoffice";
    private static final String TAXITEM = "taxitem";
    private static final String DECLARETYPE = "declaretype";

    private static final String ENTRYENTITY = "entryentity";
    private static final String PAYTYPE = "paytype";
    private static final String DEDUCTIONCODE = "deductioncode";
    private static final String SUB_TAX_ITEM = "subtaxitem";
    /**
     * QTZP and JZZP are tax item numbers compared in propertyChanged to choose which deduction
     * code setDeductioncode fills in.
     */
    private static final String QTZP = "013";
    private static final String JZZP = "012";


    /**
     * Entry field keys that saveData copies one to one from each entry row onto the new ledger
     * object, so an entry field is saved only if its key is in this list and exists on both
     * entities.
     */
    private List<String> fieldList = Arrays.asList("accountorg", "bizdimensiontype", "bizdimensionname", "bizdimensionid",
            "taxitem", "subtaxitem", "voucherno", "vouchernum", "voucherdate", "calctaxamount", "taxation", "verifyrate", "taxrate", "deductioncode",
            "remark","paytype","taxlimit");

    /**
     * Wires the UI events. The F7 listeners for org, accountorg, taxitem, subtaxitem and
     * deductioncode all end in beforeF7Select, and the click on the bizdimensionname text field is
     * handled in click().
     */
    @Override
    public void initialize() {
        this.addClickListeners(BTNOK);
        this.addClickListeners("btncancel");
        this.addClickListeners("advconap", "advcontoolbarap");
        Toolbar mbar = getView().getControl("advcontoolbarap");
        mbar.addItemClickListener(this);
        BasedataEdit org = this.getControl(ORG);
        org.addBeforeF7SelectListener(this);
        BasedataEdit accountorg = this.getControl("accountorg");
        accountorg.addBeforeF7SelectListener(this);

        BasedataEdit taxitem = this.getControl(TAXITEM);
        taxitem.addBeforeF7SelectListener(this);

        TextEdit bizdimensionname = this.getControl("bizdimensionname");
        bizdimensionname.addClickListener(this);

        BasedataEdit subTaxItem = this.getControl("subtaxitem");
        subTaxItem.addBeforeF7SelectListener(this);

        BasedataEdit deductioncode = this.getControl(DEDUCTIONCODE);
        deductioncode.addBeforeF7SelectListener(this);
    }

    /**
     * Sets up a new form in order: organization, zero-declaration check, tax office, pay type,
     * then the period and voucher-date rules for the declare type, then dimension visibility.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgidObj = customParams.get(ORG);
        Object value = this.getModel().getValue(ORG);
        // With no organization from either the custom params or the model, only the dimension
        // fields are hidden and the form is marked changed, with no tax office or pay type lookup.
        if (orgidObj == null && value == null) {
            refreshDimensionFieldsVisible();
            this.getModel().setDataChanged(true);
            return;
        }

        // An organization already in the model wins over the custom param. For example, a custom
        // param of "100" with an empty model is parsed to 100 and written into the model.
        long orgid;
        if (value == null) {
            orgid = Long.parseLong(String.valueOf(orgidObj));
            this.getModel().setValue(ORG, orgid);
        } else {
            orgid = ((DynamicObject) this.getModel().getValue(ORG)).getLong("id");
        }
        // 零申报判断
        boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", orgid);
        // A zero-declaration organization gets an error and the organization is cleared. The
        // method returns before the tax office, the cached pay type and the period defaults are
        // set.
        if (zeroDeclare) {
            String orgname = OrgUtils.getOrgNameById(String.valueOf(orgid));
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s组织的印花税为零申报，不能生成台账", "YhsTaxAccountSavePlugin_0", "taxc-tcret", new Object[0]), orgname));
            this.getModel().setValue(ORG, null);
            return;
        }

        // The tax office is filled only when a main tax record exists for the organization.
        // Otherwise it stays empty and verifyTaxoffice below gets that empty value.
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgid);
        if (result.getData() != null) {
            this.getModel().setValue(TAXOFFICE, ((DynamicObject) result.getData()).getLong("taxoffice.id"));
        }
        //根据组织与税务机关确定缴纳方式
        boolean isLocalTaxOffice = YhsAccountServiceHelper.verifyTaxoffice(this.getModel().getValue(ORG), this.getModel().getValue(TAXOFFICE));
        // The pay type is cached once here, and setValue copies it onto every row whose tax item
        // changes. Rows therefore get the value worked out for the organization and tax office at
        // form creation.
        if (isLocalTaxOffice) {
            this.getPageCache().put(PAYTYPE, "bdjn");
        } else {
            this.getPageCache().put(PAYTYPE, "ydjn");
        }
        String declaretype = (String) this.getModel().getValue(DECLARETYPE);
        DateEdit skssqq = (DateEdit) this.getControl(SKSSQQ);
        DateEdit skssqz = (DateEdit) this.getControl(SKSSQZ);
        FieldProp skssqqProperty = (FieldProp) this.getModel().getProperty(SKSSQQ);
        FieldProp skssqzProperty = (FieldProp) this.getModel().getProperty(SKSSQZ);
        DateEdit voucherdate = (DateEdit) this.getControl("voucherdate");
        DateProp voucherdateProperty = (DateProp) this.getModel().getProperty("voucherdate");
        // Per-transaction declaration works from voucher dates, so the period fields are hidden
        // and optional and the voucher date is required. saveData later copies the voucher date
        // into both period fields.
        if (StringUtil.equals("acsb", declaretype)) {
            // declaretype = 按次申报
            skssqq.setMustInput(false);
            skssqz.setMustInput(false);
            skssqqProperty.setMustInput(false);
            skssqzProperty.setMustInput(false);
            voucherdate.setMustInput(true);
            voucherdateProperty.setMustInput(true);
            this.getView().setVisible(Boolean.FALSE, new String[]{SKSSQQ, SKSSQZ});
        } else {
            //declaretype = 按期申报
            skssqq.setMustInput(true);
            skssqz.setMustInput(true);
            skssqqProperty.setMustInput(true);
            skssqzProperty.setMustInput(true);
            voucherdate.setMustInput(false);
            //凭证日期：【是否必录】根据申报方式变化，按次申报时该字段必录，按期申报时不必录。
            voucherdateProperty.setMustInput(false);
            this.getView().setVisible(Boolean.TRUE, new String[]{SKSSQQ, SKSSQZ});

            //默认税款所属起止期取上一季度
            Date addMonth = DateUtils.addMonth(new Date(), -3);
            Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(addMonth);
            // 默认值精确到天
            Date lastDateOfSeason = DateUtils.trunc(DateUtils.getLastDateOfSeason(addMonth));
            this.getModel().setValue(SKSSQQ, firstDateOfSeason);
            this.getModel().setValue(SKSSQZ, lastDateOfSeason);

        }
        // Runs last because it reads the organization, period and declare type set above.
        refreshDimensionFieldsVisible();
        this.getModel().setDataChanged(true);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Makes the close check data changes, so the change flag set in afterCreateNewData makes
        // an untouched new form count as modified.
        e.setCheckDataChange(true);
    }

    /**
     * 刷新核算组织、业务维度类型、业务维度名称字段的显隐性与必录性，
     * 依据纳税组织在税款所属期内的计提分摊方案的维度设置。
     */
    private void refreshDimensionFieldsVisible() {
        // Clearing the cached type first means afterAddRow stamps nothing stale on new rows when
        // no plan or business dimension is found below.
        this.getPageCache().remove("bizdimensiontype");
        DynamicObject taxorg = (DynamicObject) this.getModel().getValue(ORG);
        if (taxorg != null) {
            Date startdate = this.getModel().getDataEntity().getDate(SKSSQQ);
            Date enddate = this.getModel().getDataEntity().getDate(SKSSQZ);
            // Per-transaction declaration has no period of its own, so today is used as both ends
            // of the plan lookup range.
            if ("acsb".equals(this.getModel().getDataEntity().getString(DECLARETYPE))) {
                startdate = new Date();
                enddate = new Date();
            }
            BasedataEdit accountorg = this.getControl("accountorg");
            FieldProp property = (FieldProp) this.getModel().getProperty("bizdimensionname");
            BasedataEdit bizdimensiontype = this.getControl("bizdimensiontype");
            TextEdit bizdimensionname = this.getControl("bizdimensionname");
            TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(Collections.singletonList(taxorg.getLong("id")), BaseTaxCategory.YHS,
                    AccrualConstant.TAXSYSTEM_CHINA, startdate, enddate);
            if (EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                // Only the first plan returned is used. Its rule id points to the
                // itp_proviston_plan record, which holds the dimension flags.
                DynamicObject entry = ((DynamicObjectCollection) taxResult.getData()).get(0);
                long provisionId = entry.getLong("ruleentity.rule");
                DynamicObject provision = BusinessDataServiceHelper.loadSingleFromCache(provisionId, "itp_proviston_plan");
                String provisiondimension = provision.getString("provisiondimension");
                // The account organization is shown and required only when dimension provisioning
                // is on and the dimension string contains "accountorg".
                if (provision.getBoolean("isdimprovision") && provisiondimension.contains("accountorg")) {
                    accountorg.setMustInput(true);
                    property.setMustInput(true);
                    this.getView().setVisible(Boolean.TRUE, new String[]{"accountorg"});
                } else {
                    accountorg.setMustInput(false);
                    property.setMustInput(false);
                    this.getView().setVisible(Boolean.FALSE, new String[]{"accountorg"});
                }
                if (provision.getBoolean("isdimprovision") && provisiondimension.contains("businessdimension")) {
                    DynamicObjectCollection businessdimensions = provision.getDynamicObjectCollection("businessdimension");
                    if (EmptyCheckUtils.isNotEmpty(businessdimensions)) {
                        // The first configured business dimension's mapobject id is cached for
                        // afterAddRow and written to row 0, which covers the row that already
                        // exists.
                        DynamicObject basedata = businessdimensions.get(0).getDynamicObject("fbasedataid");
                        this.getPageCache().put("bizdimensiontype", basedata.getString("mapobject.id"));
                        this.getModel().setValue("bizdimensiontype", basedata.getString("mapobject.id"), 0);
                    }
                    bizdimensiontype.setMustInput(true);
                    bizdimensionname.setMustInput(true);
                    property.setMustInput(true);
                    this.getView().setVisible(Boolean.TRUE, new String[]{"bizdimensiontype", "bizdimensionname"});
                } else {
                    bizdimensiontype.setMustInput(false);
                    bizdimensionname.setMustInput(false);
                    property.setMustInput(false);
                    this.getView().setVisible(Boolean.FALSE, new String[]{"bizdimensiontype", "bizdimensionname"});
                }
            } else {
                // With no matching plan, all four dimension fields are hidden and made optional,
                // including bizdimensionid.
                accountorg.setMustInput(false);
                property.setMustInput(false);
                bizdimensiontype.setMustInput(false);
                bizdimensionname.setMustInput(false);
                this.getView().setVisible(Boolean.FALSE, new String[]{"accountorg", "bizdimensiontype", "bizdimensionname", "bizdimensionid"});

            }
        } else {
            // With no organization, the dimension fields are hidden without checking any plan.
            this.getView().setVisible(Boolean.FALSE, new String[]{"accountorg", "bizdimensiontype", "bizdimensionname", "bizdimensionid"});
        }

    }

    /**
     * Only the first entry in the change set is read, so the row index and the old and new values
     * come from that single change.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        String declaretype = (String) model.getValue(DECLARETYPE);
        // A declare-type change discards every entry row and adds one empty row, because row
        // defaults such as taxation depend on the declare type. The new row is stamped from the
        // cache as it was before refreshDimensionFieldsVisible runs, and that call then rewrites
        // row 0.
        if (DECLARETYPE.equals(name)) {
            model.deleteEntryData(ENTRYENTITY);
            model.createNewEntryRow(ENTRYENTITY);
            DateEdit voucherdate = (DateEdit) this.getControl("voucherdate");
            DateProp voucherdateProperty = (DateProp) this.getModel().getProperty("voucherdate");
            DateEdit skssqq = (DateEdit) this.getControl(SKSSQQ);
            DateEdit skssqz = (DateEdit) this.getControl(SKSSQZ);
            DateProp skssqqProperty = (DateProp) this.getModel().getProperty(SKSSQQ);
            DateProp skssqzProperty = (DateProp) this.getModel().getProperty(SKSSQZ);
            if (StringUtil.equals("acsb", declaretype)) {
                // declaretype = 按次申报
                voucherdate.setMustInput(true);
                voucherdateProperty.setMustInput(true);
                skssqq.setMustInput(false);
                skssqz.setMustInput(false);
                skssqqProperty.setMustInput(false);
                skssqzProperty.setMustInput(false);
                this.getView().setVisible(Boolean.FALSE, new String[]{SKSSQQ, SKSSQZ});
            } else {
                //declaretype = 按期申报
                voucherdate.setMustInput(false);
                voucherdateProperty.setMustInput(false);
                skssqq.setMustInput(true);
                skssqz.setMustInput(true);
                skssqqProperty.setMustInput(false);
                skssqzProperty.setMustInput(false);
                this.getView().setVisible(Boolean.TRUE, new String[]{SKSSQQ, SKSSQZ});

                //默认税款所属起止期取上一季度
                Date addMonth = DateUtils.addMonth(new Date(), -3);
                Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(addMonth);
                Date lastDateOfSeason = DateUtils.trunc(DateUtils.getLastDateOfSeason(addMonth));
                this.getModel().setValue(SKSSQQ, firstDateOfSeason);
                this.getModel().setValue(SKSSQZ, lastDateOfSeason);

            }
            refreshDimensionFieldsVisible();
        }
        // Tax item changes are handled only once an organization is set, because setValue looks up
        // the item's settings for that organization.
        if (TAXITEM.equals(name) && org != null) {
            DynamicObject taxItem = (DynamicObject) changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            //税目变更时清空该行相关字段
            if (EmptyCheckUtils.isNotEmpty(changeData.getOldValue())) {
                this.getModel().setValue("voucherno", null, rowIndex);
                this.getModel().setValue("voucherdate", null, rowIndex);
                this.getModel().setValue("calctaxamount", BigDecimal.ZERO, rowIndex);
                this.getModel().setValue("taxation", null, rowIndex);
                this.getModel().setValue("verifyrate", BigDecimal.ZERO, rowIndex);
                this.getModel().setValue(DEDUCTIONCODE, null, rowIndex);
            }
            // 税目清除,税目子目清空
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            // The sub item is kept only while its parent number matches the new tax item's number.
            // Clearing the tax item always clears the sub item.
            if (newValue != null) {
                DynamicObject subtaxitem = (DynamicObject) this.getModel().getValue("subtaxitem");
                String number = newValue.getString("number");
                if (subtaxitem != null && !StringUtils.equals(subtaxitem.getString("parent.number"), number)) {
                    this.getModel().setValue("subtaxitem", null, rowIndex);
                }
            } else {
                this.getModel().setValue("subtaxitem", null, rowIndex);
            }
            if (taxItem != null) {
                String number = taxItem.getString("number");
                this.setValue(model, taxItem, org, rowIndex);
                //按税目设置扣除项目
                if (StringUtil.equals(JZZP, number)) {
                    this.setDeductioncode("09129906", rowIndex);
                } else if (StringUtil.equals(QTZP, number)) {
                    this.setDeductioncode("09129907", rowIndex);
                }
            }

        }
        if (ORG.equals(name)) {
            // Clearing the organization is undone by writing the old value back. A new
            // organization drops every entry row, puts the new id in the custom params and runs
            // refresh, so afterCreateNewData can read the organization from there.
            if (changeData.getNewValue() == null) {
                model.setValue(ORG, changeData.getOldValue());
            } else {
                model.deleteEntryData(ENTRYENTITY);
                Object newValue = changeData.getNewValue();
                this.getView().getFormShowParameter().setCustomParam(ORG, ((DynamicObject) newValue).getLong("id"));
                this.getView().invokeOperation("refresh");
            }

        }

        if (SKSSQQ.equals(name) || SKSSQZ.equals(name)) {
            Date skssqq = (Date) this.getModel().getValue(SKSSQQ);
            Date skssqz = (Date) this.getModel().getValue(SKSSQZ);
            //起始期如果输入的不是整月，则精确到输入月份
            if (SKSSQQ.equals(name) && skssqq != null && !skssqq.equals(DateUtils.getFirstDateOfMonth(skssqq))) {
                this.getModel().setValue(SKSSQQ, DateUtils.getFirstDateOfMonth(skssqq));
                return;
            //结束期如果输入的不是整月，则精确到输入月份
            } else if (SKSSQZ.equals(name) && skssqz != null && !skssqz.equals(DateUtils.getLastDateOfMonth2(skssqz))) {
                this.getModel().setValue(SKSSQZ, DateUtils.getLastDateOfMonth2(skssqz));
                return;
            }
            // When DateCheckUtils rejects the pair, the dimension refresh is skipped and the
            // entered dates stay.
            if (!DateCheckUtils.checkDate(skssqq, skssqz, this.getView())) {
                return;
            }
            refreshDimensionFieldsVisible();
        }
        if ("calctaxamount".equals(name) && StringUtil.equals("acsb", declaretype)) {
            // For per-transaction declaration an amount of zero or less only raises a tip and the
            // value is kept. An amount of 0 gives compareTo 0, which is >= 0 and shows the tip.
            if (BigDecimal.ZERO.compareTo(BigDecimalUtil.toBigDecimal(changeData.getNewValue())) >= 0) {
                String msg = ResManager.loadKDString("按次申报时，计税金额必须大于0，请修改", "YhsTaxAccountSavePlugin_1", "taxc-tcret", new Object[0]);
                this.getView().showTipNotification(msg);
            }
        }

    }

    /**
     * Finds the deduction record in tpo_taxdeduction with tax category number "008" and the given
     * number, and writes its id to the row. When no record matches, the row's deduction code is
     * left as it was.
     */
    private void setDeductioncode(String deductioncode, int rowIndex) {
        //跟根税目设置扣除项目
        QFilter qFilter = new QFilter("taxcategory.number", "=", "008")
                .and("number", "=", deductioncode);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_taxdeduction", "id,number", qFilter.toArray());
        if (dynamicObject != null) {
            this.getModel().setValue(DEDUCTIONCODE, dynamicObject.getLong("id"), rowIndex);
        }
    }

    /**
     * Fills a row's taxation, verify rate and pay type after a tax item is chosen.
     */
    private void setValue(IDataModel model, DynamicObject taxItem, DynamicObject org, int rowIndex) {
        String declaretype = (String) model.getValue(DECLARETYPE);
        // Per-transaction rows always get taxation "aqhz" and a zero verify rate, without a
        // settings lookup.
        if (StringUtil.equals("acsb", declaretype)) {
            // declaretype = 按次申报
            model.setValue("taxation", "aqhz", rowIndex);
            model.setValue("verifyrate", BigDecimal.ZERO, rowIndex);
        } else {
            //declaretype = 按期申报
            DynamicObject object = YhsUtils.getTaxItem(org, taxItem.getString("number"));
            if (object != null) {
                model.setValue("taxation", object.getBoolean("isverify") ? "hdzs" : "aqhz", rowIndex);
                model.setValue("verifyrate", object.getBigDecimal("hdrate"), rowIndex);
            }
        }
        // The pay type comes from the page cache filled in afterCreateNewData, whatever the
        // declare type.
        this.getModel().setValue(PAYTYPE, this.getPageCache().get(PAYTYPE), rowIndex);
    }

    /**
     * Opens a list of business dimension records for the current row's dimension type, limited to
     * records mapped to the organization for the period. The chosen record returns through
     * closedCallBack.
     */
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof TextEdit) {
            if ("bizdimensionname".equals(((TextEdit) source).getKey())) {
                int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
                String declaretype = (String) this.getModel().getValue(DECLARETYPE);
                DynamicObject bizdimensiontype = (DynamicObject) this.getModel().getValue("bizdimensiontype", rowIndex);
                if (bizdimensiontype == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("业务维度为空", "YhsTaxAccountSavePlugin_2", "taxc-tcret", new Object[0]));
                    return;
                }
                DynamicObject taxorg = (DynamicObject) this.getModel().getValue(ORG);
                Date skssqq = (Date) this.getModel().getValue(SKSSQQ);
                Date skssqz = (Date) this.getModel().getValue(SKSSQZ);

                // Periodic declaration needs the organization and both period dates before the
                // list can open. Per-transaction declaration uses today for both dates instead.
                if (!StringUtil.equals("acsb", declaretype) && (taxorg == null || skssqq == null || skssqz == null)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写基本信息", "YhsTaxAccountSavePlugin_3", "taxc-tcret", new Object[0]));
                    return;
                }
                if (StringUtil.equals("acsb", declaretype)) {
                    skssqq = skssqz = new Date();
                }
                // The dimension type's id is used as the entity to list. The enable and status
                // filters are set only when that entity has those fields.
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(bizdimensiontype.getString("id"), false);
                Map<String, IDataEntityProperty> allFields = EntityMetadataCache.getDataEntityType(bizdimensiontype.getString("id")).getAllFields();
                if (allFields.get("enable") != null) {
                    listShowParameter.getListFilterParameter().setFilter(new QFilter("enable", "=", "1"));
                }
                if (allFields.get("status") != null) {
                    listShowParameter.getListFilterParameter().setFilter(new QFilter("status", "=", "C"));
                }
                Map<String, List<Map<String, Object>>> map = TaxcOrgMappingDataServiceHelper.getOrgMappingByOrgIdAndCategoryId(taxorg.getLong("id"),
                        BaseTaxCategory.YHS, skssqq, skssqz).getData();
                // Only ids mapped to the organization for this dimension type are listed. With no
                // mapping the filter 1!=1 makes the list empty.
                if (EmptyCheckUtils.isNotEmpty(map) && EmptyCheckUtils.isNotEmpty(map.get(bizdimensiontype.getString("id")))) {
                    List<Object> businessid = map.get(bizdimensiontype.getString("id")).stream().map(e -> e.get("businessid")).collect(Collectors.toList());
                    listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", businessid));
                } else {
                    listShowParameter.getListFilterParameter().setFilter(QFilter.of("1!=1"));
                }
                listShowParameter.setCloseCallBack(new CloseCallBack(this, "bizdimensionname"));
                this.getView().showForm(listShowParameter);
            }
        }
    }

    /**
     * Runs only after a successful btnok. Saving happens before the parent is told and the form
     * closes, so a failing save stops the close.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operateKey = evt.getOperateKey();
        if (BTNOK.equals(operateKey) && evt.getOperationResult().isSuccess()) {
            saveData();
            this.getView().returnDataToParent(true);
            this.getView().close();
        }
    }

    /**
     * Every added row gets the business dimension type cached by refreshDimensionFieldsVisible.
     * With no cached value the field is set to null.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        IDataModel model = this.getModel();
        String bizdimensiontype = this.getPageCache().get("bizdimensiontype");
        Arrays.stream(e.getRowDataEntities()).map(RowDataEntity::getRowIndex).forEach(b -> model.setValue("bizdimensiontype", bizdimensiontype, b));
    }

    /**
     * Writes the first selected record's name and primary key back to the dimension name and id.
     * An empty selection leaves both unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if ("bizdimensionname".equals(actionId)) {
            ListSelectedRowCollection returnData = ((ListSelectedRowCollection) closedCallBackEvent.getReturnData());
            if (EmptyCheckUtils.isNotEmpty(returnData)) {
                this.getModel().setValue("bizdimensionname", returnData.get(0).getName());
                this.getModel().setValue("bizdimensionid", returnData.get(0).getPrimaryKeyValue());
            }
        }
    }

    /**
     * Builds one tcret_yhs_tax_account object per entry row from the header values and the
     * fieldList fields, then saves them all in a single call.
     */
    private void saveData() {
        IDataModel model = this.getModel();
        List<DynamicObject> saveDatas = new ArrayList<>();
        Object org = model.getValue(ORG);
        Object skssqq = model.getValue(SKSSQQ);
        Object skssqz = model.getValue(SKSSQZ);
        Object taxoffice = model.getValue(TAXOFFICE);
        Object declaretype = model.getValue(DECLARETYPE);
        DynamicObjectCollection entryentity = model.getEntryEntity(ENTRYENTITY);
        for (DynamicObject object : entryentity) {
            DynamicObject account = new DynamicObject(EntityMetadataCache.getDataEntityType(TCRET_YHS_TAX_ACCOUNT));
            account.set(ORG, org);
            // For per-transaction declaration both period fields take the row's voucher date, so
            // each saved record covers just that day.
            if ("acsb".equals(declaretype)) {
                skssqq = object.get("voucherdate");
                skssqz = object.get("voucherdate");
            }
            account.set(SKSSQQ, skssqq);
            account.set(SKSSQZ, skssqz);
            account.set(TAXOFFICE, taxoffice);
            account.set(DECLARETYPE, declaretype);
            for (String filed : this.fieldList) {
                account.set(filed, object.get(filed));
            }
            // The bill number is fetched after the fields are filled, so a code rule that reads
            // field values sees this row's data.
            String billno = CodeRuleServiceHelper.getNumber(TCRET_YHS_TAX_ACCOUNT, account, null);
            account.set("billno", billno);
            account.set("billstatus", "A");
            account.set("createtime", new Date());
            account.set("creator", RequestContext.get().getCurrUserId());
            account.set("datasource", "useradd");
            saveDatas.add(account);
        }
        // With no entry rows nothing is saved, but afterDoOperation still returns to the parent
        // and closes.
        if (saveDatas.size() > 0) {
            SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
        }

    }

    /**
     * One handler serves every F7 field registered in initialize, and the helper gets the view to
     * build the filter for the field being opened.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        BeforeF7FilterHelper.beforeF7(evt, this.getView());
    }

}
