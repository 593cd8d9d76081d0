/*
 * Backs a dialog that shows how a tax source's calculated amount is made up and lets the user
 * record a manual adjustment to it. On opening, afterCreateNewData reads the caller's custom
 * parameters, looks up any existing adjust record and keeps its id in the page cache, fills the
 * entry grid from the account rows, and sets which fields are enabled and visible. Editing the
 * adjustment recomputes the total in propertyChanged. The OK button then writes the adjust record
 * and recomputes the summary record's tax base and payable tax before closing. While the grid
 * renders, packageData decides per row whether the calctaxamount cell keeps its hyperlink, and
 * hyperLinkClick opens the linked ledger read-only.
 */
package kd.taxc.tcret.formplugin.taxsource;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DecimalEdit;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * Registered in initialize as the grid's hyperlink listener, so hyperLinkClick receives clicks on
 * linked entry cells.
 */
public class YhsTaxSourceGetDetailFormPlugin extends AbstractListPlugin implements HyperLinkClickListener {

    private static final String BTNOK = "btnok";
    /**
     * Entity keys: YHS_TAX_ACCOUNT_FB supplies the grid rows, TCRET_YHS_TAX_ACCOUNT is the ledger
     * checked for links, TCRET_SYCJ_ADJUST_DETAIL stores adjustments, and YHS_TAX_SOURCE_INFO is
     * the summary rewritten on OK.
     */
    private static final String YHS_TAX_ACCOUNT_FB = "tcret_yhs_tax_account_fb";
    private static final String TCRET_YHS_TAX_ACCOUNT = "tcret_yhs_tax_account";
    private static final String TCRET_SYCJ_ADJUST_DETAIL = "tcret_sycj_adjust_detail";
    private static final String YHS_TAX_SOURCE_INFO = "tcret_yhs_tax_source_info";
    private static final String SERIALNO = "serialno";

    private static final String ORG = "org";
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";

    private static final String ENTRYENTITY = "entryentity";
    /**
     * Page-cache key that carries the loaded adjust record's id from afterCreateNewData to click,
     * so OK updates that record instead of inserting a second one.
     */
    private static final String ADJUST_DATA_ID = "adjustDataId";

    private static final String CALCTAXAMOUNT = "calctaxamount";

    @Override
    public void initialize() {
        // 绑定工具栏监听
        this.addClickListeners(BTNOK);

        // 绑定分录超链接监听
        final EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        // Listeners must be bound here, before the grid renders, or packageData and hyperLinkClick
        // would never run.
        entryGrid.addHyperClickListener(this);
        entryGrid.addPackageDataListener(this::packageData);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The permission is checked against the parent view, not this dialog; without it OK stays
        // disabled and nothing can be saved.
        if (!PermissionUtils.hasSpecificPerm(this.getView().getParentView(), "4715a0df000000ac")) {
            this.getView().setEnable(false, BTNOK);
        } else {
            this.getView().setEnable(true, BTNOK);
        }
        final BigDecimal originalamount = (BigDecimal) customParams.get("originalamount");

        // 查询调整信息
        final DynamicObject adjustData = this.getAdjustData(customParams);
        // With no stored adjustment, original and total both take the caller's originalamount and
        // the adjustment is zero; otherwise all three come from the record, e.g. amount 1000,
        // adjustamount -200, totalamount 800.
        this.getModel().setValue("originalamount", adjustData == null ? originalamount : adjustData.getBigDecimal("amount"));
        this.getModel().setValue("adjustamount", adjustData == null ? BigDecimal.ZERO : adjustData.getBigDecimal("adjustamount"));
        this.getModel().setValue("totalamount", adjustData == null ? originalamount : adjustData.getBigDecimal("totalamount"));
        if (adjustData != null) {
            // Only set when a record was found; an empty cache entry makes click build a new
            // record.
            this.getPageCache().put(ADJUST_DATA_ID, adjustData.getString("id"));
        }

        // 申报表状态为B、C或只读时，调整金额禁止编辑
        final String billstatus = (String) customParams.get("sbbbillstatus");
        final String readonly = (String) customParams.get("readonly");
        if (Objects.equals("C", billstatus)
                || Objects.equals("B", billstatus)
                || "true".equals(readonly)) {
            this.getView().setEnable(false, "adjustamount");
        }
        // 加载分录信息
        final DynamicObject[] genericObjects = this.loadDetailData(customParams);
        if (genericObjects != null && genericObjects.length > 0) {
            // Rows are filled between beginInit and endInit so the values load as initial data
            // rather than as user edits; updateView then pushes them to the grid.
            this.getModel().beginInit();
            for (int i = 0; i < genericObjects.length; i++) {
                final DynamicObject object = genericObjects[i];
                final int index = this.getModel().createNewEntryRow(ENTRYENTITY);
                this.getModel().setValue("taxitem", object.get("taxitem"), index);
                this.getModel().setValue("subtaxitem", object.get("subtaxitem"), index);
                this.getModel().setValue("skssqq", object.get("skssqq"), index);
                this.getModel().setValue("skssqz", object.get("skssqz"), index);

                final DynamicObject taxItem = object.getDynamicObject("taxitem");
                final DynamicObject subtaxitem = object.getDynamicObject("subtaxitem");
                final String number = taxItem.getString("number");
                String taxrate;
                // A tax item numbered 02001 with a sub item takes its rate from the sub item's
                // value; every other row uses the tax item's own taxrate.
                if ("02001".equals(number) && subtaxitem != null) {
                    taxrate = subtaxitem.getString("value");
                } else {
                    taxrate = taxItem.getString("taxrate");
                }
                this.getModel().setValue("taxrate", taxrate, index);
                this.getModel().setValue("calctaxamount", object.get("calctaxamount"), index);
                this.getModel().setValue("verifyrate", object.get("verifyrate"), index);
                this.getModel().setValue("deductioncode", object.get("deductioncode"), index);
                this.getModel().setValue("orignalid", object.get("orignalid"), index);
                this.getModel().setValue("accountorg", object.get("accountorg"), index);
                this.getModel().setValue("bizdimensiontype", object.get("bizdimensiontype"), index);
                this.getModel().setValue("bizdimensionname", object.get("bizdimensionname"), index);
                this.getModel().setValue("bizdimensionid", object.get("bizdimensionid"), index);
            }
            this.getModel().endInit();
            this.getView().updateView();
        }
        // 根据拨备方案刷新表体几个维度字段的显隐
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // Runs on every open, even when no rows were loaded, so the dimension columns are set
        // either way.
        this.refreshDimensionFieldsVisible(skssqq, skssqz);
    }

    /**
     * 根据拨备分摊计划刷新【核算主体】、【业务维度类型】、【业务维度名称】字段的显隐
     * @param skssqq 税款所属期起
     * @param skssqz 税款所属期止
     */
    private void refreshDimensionFieldsVisible(Date skssqq, Date skssqz) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get("org");
        // Without an org no plan can be looked up, so all dimension columns are hidden.
        if (orgid == null) {
            this.getView().setVisible(false, "accountorg", "bizdimensiontype", "bizdimensionname", "bizdimensionid");
            return;
        }
        // Looks up share plans for this one org, this tax category and the China tax system within
        // the given period.
        TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
            Collections.singletonList(Long.parseLong(String.valueOf(orgid))),
            BaseTaxCategory.YHS, AccrualConstant.TAXSYSTEM_CHINA, skssqq, skssqz);
        if (EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            // Only the first plan returned is used; its rule points at the provision plan whose
            // settings drive the columns.
            DynamicObject entry = taxResult.getData().get(0);
            long provisionId = entry.getLong("ruleentity.rule");
            // 计提方案
            DynamicObject provision = BusinessDataServiceHelper.loadSingleFromCache(provisionId, "itp_proviston_plan");
            // 拨备维度
            String provisiondimension = provision.getString("provisiondimension");
            // provisiondimension is tested by substring, so accountorg shows only when dimension
            // provisioning is on and that text contains "accountorg"; bizdimensionid is hidden in
            // the two fallback branches and left as it is here.
            if (provision.getBoolean("isdimprovision") && provisiondimension.contains("accountorg")) {
                this.getView().setVisible(true, "accountorg");
            } else {
                this.getView().setVisible(false, "accountorg");
            }
            if (provision.getBoolean("isdimprovision") && provisiondimension.contains("businessdimension")) {
                this.getView().setVisible(true, "bizdimensiontype", "bizdimensionname");
            } else {
                this.getView().setVisible(false, "bizdimensiontype", "bizdimensionname");
            }
        } else {
            // 未查询到拨备分摊计划时隐藏维度字段
            this.getView().setVisible(false, "accountorg", "bizdimensiontype", "bizdimensionname", "bizdimensionid");
        }
    }

    /**
     * 加载分录信息
     */
    private DynamicObject[] loadDetailData(Map<String, Object> customParams) {
        String selectProperties = "org,taxitem,subtaxitem,taxsourceno,skssqq,skssqz,declaretype,taxation,calctaxamount,verifyrate,taxlimit,voucherno,voucherdate,deductioncode,orignalid,createtime,accountorg,bizdimensiontype,bizdimensionname,bizdimensionid";
        Object orgid = customParams.get(ORG);
        // Expects the org parameter as a String holding a number; the rows are matched on org and
        // taxsourceno against the serial number, without any period filter.
        final QFilter orgFilter = new QFilter(ORG, "=", Long.parseLong((String) orgid));
        String serialno = (String) customParams.get(SERIALNO);
        final QFilter serialnoFilter = new QFilter("taxsourceno", "=", serialno);

        final QFilter[] filters = new QFilter[]{orgFilter, serialnoFilter};
        return BusinessDataServiceHelper.load(YHS_TAX_ACCOUNT_FB, selectProperties, filters);
    }

    /**
     * This looks up the single adjust record keyed by org, period start, period end, serial
     * number, type and bill id. The caller's period strings must parse to the same dates that were stored.
     */
    private DynamicObject getAdjustData(Map<String, Object> customParams) {
        Object orgid = customParams.get(ORG);
        final QFilter orgFilter = new QFilter(ORG, "=", Long.parseLong((String) orgid));
        final Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        final QFilter startFilter = new QFilter(SKSSQQ, "=", skssqq);
        final Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        final QFilter endFilter = new QFilter(SKSSQZ, "=", skssqz);
        String serialno = (String) customParams.get(SERIALNO);
        final QFilter serialnoFilter = new QFilter(SERIALNO, "=", serialno);
        final String billid = String.valueOf(customParams.get("billid"));
        final QFilter billFilter  = new QFilter("type", "=","tcsdtaxsource").and("ruleid", "=", Long.parseLong(billid));
        // Only these five filters are applied to the query.
        final QFilter[] filters = new QFilter[]{orgFilter, startFilter, endFilter, serialnoFilter, billFilter};
        return BusinessDataServiceHelper.loadSingle(
                TCRET_SYCJ_ADJUST_DETAIL, MetadataUtil.getAllFieldToQuery(TCRET_SYCJ_ADJUST_DETAIL), filters);
    }

    /**
     * Handles OK: validates the total, saves the adjust record, then recomputes and saves the
     * summary record identified by billid.
     */
    @Override
    public void click(EventObject evt) {
        final Object source = evt.getSource();
        if (source instanceof Button) {
            final String key = ((Button) source).getKey();
            // Clicks on any other button are ignored.
            if (!key.equals(BTNOK)) {
                return;
            }
            final BigDecimal totalamount = (BigDecimal) this.getModel().getValue("totalamount");
            // A negative total stops here, before either record is written; zero is allowed.
            if (totalamount.compareTo(BigDecimal.ZERO) < 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("计税金额不可为负数。", "YhsTaxSourceGetDetailFormPlugin_0", "taxc-tcret", new Object[0]));
                return;
            }
            final BigDecimal adjustamount = (BigDecimal) this.getModel().getValue("adjustamount");

            final BigDecimal originalamount = (BigDecimal) this.getModel().getValue("originalamount");

            final String adjsustId = this.getPageCache().get(ADJUST_DATA_ID);
            final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            final Object billid = customParams.get("billid");
            DynamicObject dynamicObject;
            // With a cached id the stored record is reloaded and only its amounts change;
            // otherwise a new record is built whose org, dates, serialno, type and ruleid match
            // the filters in getAdjustData, so the next open finds it.
            if (StringUtil.isNotEmpty(adjsustId)) {
                dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(adjsustId), TCRET_SYCJ_ADJUST_DETAIL);
            } else {
                final Object orgId = customParams.get(ORG);
                final Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
                final Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
                dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(TCRET_SYCJ_ADJUST_DETAIL));
                dynamicObject.set(ORG, orgId);
                dynamicObject.set(SKSSQQ, skssqq);
                dynamicObject.set(SKSSQZ, skssqz);
                dynamicObject.set(SERIALNO, customParams.get(SERIALNO));
                dynamicObject.set("amount", originalamount);
                dynamicObject.set("ruleid", billid);
                dynamicObject.set("type", "tcsdtaxsource");
                dynamicObject.set("titlename", ResManager.loadKDString("手工录入调整金额", "YhsTaxSourceGetDetailFormPlugin_1", "taxc-tcret", new Object[0]));
            }

            dynamicObject.set("adjustamount", adjustamount);
            dynamicObject.set("totalamount", totalamount);
            // The summary is loaded by billid, the same id written to ruleid, and its
            // calctaxamount becomes the new total.
            final DynamicObject summary =  BusinessDataServiceHelper.loadSingle(billid, YHS_TAX_SOURCE_INFO);
            summary.set("calctaxamount", totalamount);
            BigDecimal verifybasis;
            // When taxation is "hdzs" the base is verifyrate times total rounded half-up to 2
            // places, e.g. 0.7 × 1000.00 = 700.00; any other value uses the total itself.
            if (Objects.equals("hdzs", summary.getString("taxation"))) {
                BigDecimal verifyrate = summary.getBigDecimal("verifyrate");
                verifybasis = verifyrate.multiply(totalamount).setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                verifybasis = totalamount;
            }
            summary.set("verifybasis", verifybasis);
            String taxrate = summary.getString("taxrate");
            // The per-mille sign is stripped before parsing, and only then is the rate scaled,
            // e.g. "0.5‰" becomes 0.5 and then 0.0005; a rate without the sign is used as parsed.
            BigDecimal taxrateBigDecimal = new BigDecimal(taxrate.replace("‰", ""));
            if (taxrate.contains("‰")) {
                taxrateBigDecimal = taxrateBigDecimal.divide(BigDecimal.valueOf(1000));
            }

            // Payable tax is rate times base at 2 decimals, e.g. 0.0005 × 700.00 = 0.35.
            BigDecimal ynse = BigDecimalUtil.multiplyObject(taxrateBigDecimal, verifybasis == null ? BigDecimal.ZERO : verifybasis, 2);
            summary.set("ynse", ynse);
            DynamicObject deduction = (DynamicObject)summary.get("deductioncode");
            if (deduction != null) {
                String deductiontype = deduction.getString("deductiontype");
                // Type "1" deducts the whole payable tax; type "2" deducts half rounded half-up,
                // e.g. 0.35 → 0.175 → 0.18; any other type leaves deducttax unchanged.
                switch (deductiontype){
                    case "1":// 减免
                        summary.set("deducttax", ynse);
                        break;
                    case "2": // 减半
                        summary.set("deducttax", ynse.divide(BigDecimal.valueOf(2)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        break;
                }
            }

            // The adjust record is saved before the summary in a separate call, and the view
            // closes only after both saves return.
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            SaveServiceHelper.save(new DynamicObject[]{summary});
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        final ChangeData changeData = e.getChangeSet()[0];
        if ("adjustamount".equals(name)) {
            final BigDecimal newValue = (BigDecimal) changeData.getNewValue();
            final BigDecimal originalamount = (BigDecimal) this.getModel().getValue("originalamount");

            // Keeps total equal to original plus adjustment, e.g. 1000 and -200 give 800; OK later
            // rejects a total below zero.
            this.getModel().setValue("totalamount", BigDecimalUtil.addObject(originalamount, newValue));
        }
    }

    /**
     * 计税金额超链接处理
     * 来源为系统时保留超链接，存在调整记录则标记单元格底色；
     * 其他情况取消超链接
     */
    public void packageData(PackageDataEvent e) {
        Object sourceObj = e.getSource();
        // Only decimal field cells are examined; the field-key checks below narrow the work to
        // calctaxamount.
        if (DecimalEdit.class.isAssignableFrom(sourceObj.getClass())) {
            DecimalEdit source = (DecimalEdit) e.getSource();
            // Stays true, meaning the link is removed, unless the row's ledger record exists and
            // its datasource is "system".
            Boolean result = true;
            QFilter filter = new QFilter("id", "=", e.getRowData().getLong("orignalid"));
            DynamicObject object = QueryServiceHelper.queryOne(TCRET_YHS_TAX_ACCOUNT, "datasource,org,skssqq,skssqz,serialno", new QFilter[]{filter});
            if (object != null) {
                String datasource = object.getString("datasource");
                if ("system".equals(datasource)) {
                    result = false;
                }
            }
            // Rows whose ledger record is missing or not system-sourced lose the link on
            // calctaxamount.
            if (source.getFieldKey().equals(CALCTAXAMOUNT) && result) {
                e.getNoLinkKey().add(CALCTAXAMOUNT);
            } else if (source.getFieldKey().equals(CALCTAXAMOUNT) && object != null) {
                // System-sourced rows keep the link and are tinted when any adjust record shares
                // the ledger's org, both period dates and serialno; type and ruleid are not
                // checked here, unlike getAdjustData.
                QFilter orgidFilter = new QFilter(ORG, "=", object.getLong(ORG));
                QFilter skssqqFilter = new QFilter(SKSSQQ, "=", object.get(SKSSQQ));
                QFilter skssqzFilter = new QFilter(SKSSQZ, "=", object.get(SKSSQZ));
                QFilter serialnoFilter = new QFilter(SERIALNO, "=", object.get(SERIALNO));
                boolean exists = QueryServiceHelper.exists(TCRET_SYCJ_ADJUST_DETAIL, new QFilter[]{orgidFilter, skssqqFilter, skssqzFilter, serialnoFilter});
                if (exists) {
                    MetadataUtil.setCellColor(this.getControl(ENTRYENTITY), e.getRowIndex(), CALCTAXAMOUNT, "#DCFAE4");
                }

            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Only clicks on the calctaxamount column open the ledger; other linked columns do nothing
        // here.
        if (StringUtil.equals(event.getFieldName(), CALCTAXAMOUNT)) {
            // 读取当前行信息
            Object orignalid = this.getModel().getValue("orignalid", event.getRowIndex());
            Object skssqq = this.getModel().getValue(SKSSQQ, event.getRowIndex());
            Object skssqz = this.getModel().getValue(SKSSQZ, event.getRowIndex());
            // 查询台账是否存在
            QFilter filter = new QFilter("id", "=", orignalid);
            // The ledger row is re-read so a record deleted since the grid loaded leads to the tip
            // below instead of opening an empty page.
            DynamicObject object = QueryServiceHelper.queryOne(TCRET_YHS_TAX_ACCOUNT, "org,serialno,accountorg,bizdimensionid", new QFilter[]{filter});
            if (object != null) {
                Map<String, Object> customParams = new HashMap<>();
                // The ledger id travels as billid and org as a String, while the period dates come
                // from the grid row itself.
                customParams.put("billid", orignalid);
                customParams.put(ORG, String.valueOf(object.get(ORG)));
                customParams.put(SKSSQQ, skssqq);
                customParams.put(SKSSQZ, skssqz);
                customParams.put(SERIALNO, object.getString(SERIALNO));
                customParams.put("accountorg", object.getString("accountorg"));
                customParams.put("bizdimensionid",object.getString("bizdimensionid"));
                customParams.put("btclose", true);
                // 以查看状态打开台账明细页面
                PageShowCommon.showForm(OperationStatus.VIEW, ShowType.Modal, "tcret_tax_source_tz", this.getView(), customParams, this);
            } else {
                // Shown when the row's orignalid no longer matches a ledger record.
                this.getView().showTipNotification(ResManager.loadKDString("台账已被删除。", "YhsTaxSourceGetDetailFormPlugin_2", "taxc-tcret", new Object[0]));
            }
        }
    }
}
