/*
 * Drives the edit form of a tax ledger bill by reacting to form events. On a new bill it checks
 * the organisation's zero-declaration parameter, then fills the tax office and payment type. All
 * F7 pickers on the tax item, sub tax item and deduction code fields share one filter helper. When
 * the tax item changes, it resets the fields that depend on it, in different ways for a new bill
 * and for other statuses. Whether taxation and verifyrate can be edited follows from declaretype
 * and taxation, reapplied when an opened bill is bound and after a successful save.
 */
package kd.taxc.tcret.formplugin.taxsource;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.taxsource.BeforeF7FilterHelper;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;
import kd.taxc.tcret.common.utils.YhsUtils;

/**
 * @description 印花税台账编辑界面
 */
public class YhsTaxAccountEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final String ORG = "org";
    private static final String TAXITEM = "taxitem";
    private static final String SUB_TAX_ITEM = "subtaxitem";
    /**
     * These three tax item numbers make up LockList; choosing one of them on a new bill forces
     * taxation to "aqhz" and locks that field.
     */
    private static final String QLXK="014";
    private static final String QTZP="013";
    private static final String JZZP="012";
    private static final String DEDUCTIONCODE = "deductioncode";

    private static final Set<String> LockList= Sets.newHashSet(QLXK,QTZP,JZZP);


    /**
     * Registers this plugin as the F7 listener of all three basedata fields, so beforeF7Select
     * receives each of their selection events.
     */
    @Override
    public void initialize() {
        BasedataEdit taxitem = (BasedataEdit)this.getControl(TAXITEM);
        taxitem.addBeforeF7SelectListener(this);


        BasedataEdit subTaxItem = (BasedataEdit)this.getControl(SUB_TAX_ITEM);
        subTaxItem.addBeforeF7SelectListener(this);

        BasedataEdit deductioncode = (BasedataEdit)this.getControl(DEDUCTIONCODE);
        deductioncode.addBeforeF7SelectListener(this);
    }

    /**
     * Runs only when the new bill already has a default org. If zero declaration is on for that
     * org in "tcret", the org is cleared and the method returns, so the tax office and payment
     * type stay unset.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (org != null) {
                boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret",
                        "zerodeclare", org.getLong("id"));
                if(zeroDeclare){
                    String orgname = OrgUtils.getOrgNameById(org.getString("id"));
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s组织的印花税为零申报，不能生成台账", "YhsTaxAccountEdit_0", "taxc-tcret", new Object[0]),orgname));
                    this.getModel().setValue(ORG,null);
                    return;
                }
            // If the org's main tax record has no data, taxoffice keeps its default, but the
            // paytype check below still runs on whatever value it holds.
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
            if (result.getData() != null) {
                this.getModel().setValue("taxoffice", ((DynamicObject) result.getData()).getLong("taxoffice.id"));
            }
            // paytype becomes "bdjn" when verifyTaxoffice accepts the org and tax office pair,
            // otherwise "ydjn".
            if (YhsAccountServiceHelper.verifyTaxoffice(this.getModel().getValue(ORG), this.getModel().getValue("taxoffice"))) {
                this.getModel().setValue("paytype", "bdjn");
            } else {
                this.getModel().setValue("paytype", "ydjn");
            }
        }
    }

    /**
     * All three registered fields route here, so any difference in filtering between them has to
     * come from BeforeF7FilterHelper.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        BeforeF7FilterHelper.beforeF7(evt, this.getView());
    }

    @Override
    public void afterBindData(EventObject e) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Only opened existing bills are handled here; on new bills, taxation is enabled by
        // propertyChanged instead.
        if(status==OperationStatus.EDIT){
            setFieldEnable();
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so only one changed row is handled.
        ChangeData changeData = e.getChangeSet()[0];
        IDataModel model = this.getModel();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        DynamicObject taxItem = (DynamicObject)model.getValue(TAXITEM);
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if(status==OperationStatus.ADDNEW) {
            if (TAXITEM.equals(name)) {
                // Dependent fields are cleared only when a tax item was already set, so the first
                // pick on a fresh bill keeps any values already entered.
                if (EmptyCheckUtils.isNotEmpty(changeData.getOldValue())) {
                    model.setValue("skssqq", null);
                    model.setValue("skssqz", null);
                    model.setValue("voucherno", null);
                    model.setValue("voucherdate", null);
                    model.setValue("calctaxamount", BigDecimal.ZERO);
                    model.setValue("taxation", null);
                    model.setValue("verifyrate", BigDecimal.ZERO);
                    model.setValue(DEDUCTIONCODE, null);

                }


                DynamicObject newValue = (DynamicObject) changeData.getNewValue();
                if (newValue != null) {
                    DynamicObject subtaxitem = (DynamicObject) this.getModel().getValue(SUB_TAX_ITEM);
                    String number = newValue.getString("number");
                    // A sub tax item is kept only if its parent number matches the new tax item;
                    // for example, switching to 02001 keeps a sub item whose parent is 02001 and
                    // makes the sub item mandatory.
                    if (subtaxitem != null && !StringUtils.equals(subtaxitem.getString("parent.number"), number)) {
                        this.getModel().setValue(SUB_TAX_ITEM, null);
                    }
                    BasedataEdit subTaxItemEdit = (BasedataEdit) this.getControl(SUB_TAX_ITEM);
                    subTaxItemEdit.setMustInput("02001".equals(number));
                } else {
                    this.getModel().setValue(SUB_TAX_ITEM, null);
                }
                if (taxItem != null) {
                    String number = taxItem.getString("number");
                    // For numbers in LockList, taxation is set to "aqhz" and disabled; any other
                    // number enables it again, so locking does not stay in place after switching
                    // away.
                    if (LockList.contains(number)) {
                        model.setValue("taxation", "aqhz");
                        this.getView().setEnable(Boolean.FALSE, new String[]{"taxation"});
                    } else {
                        this.getView().setEnable(Boolean.TRUE, new String[]{"taxation"});
                    }

                    // Only the 012 and 013 items get a default deduction code; 014 gets none.
                    if(StringUtil.equals(JZZP,number)){
                        setDeductioncode("09129906");
                    }else if(StringUtil.equals(QTZP,number)){
                        setDeductioncode("09129907");
                    }

                }
            }
        }else{
            // Any status other than ADDNEW takes this branch, which also clears the sub tax item
            // and the voucher name and number fields.
            if (TAXITEM.equals(name)) {
                String declaretype = (String) model.getValue("declaretype");
                if (EmptyCheckUtils.isNotEmpty(changeData.getOldValue())) {
                    model.setValue(SUB_TAX_ITEM, null);
                    model.setValue("voucherno", null);
                    model.setValue("vouchername", null);
                    model.setValue("vouchernum", null);
                    model.setValue("voucherdate", null);
                    model.setValue("calctaxamount", BigDecimal.ZERO);
                    model.setValue(DEDUCTIONCODE, null);
                    model.setValue("yjse", null);
                    // With declaretype "aqsb", the current taxation and verifyrate are kept
                    // instead of cleared.
                    if(!StringUtil.equals("aqsb",declaretype)) {
                        model.setValue("taxation", null);
                        model.setValue("verifyrate", BigDecimal.ZERO);
                    }

                    // The tax item settings for the org are looked up again: isverify true gives
                    // "hdzs", otherwise "aqhz", with verifyrate taken from hdrate. This runs for
                    // every declaretype, so for "aqsb" it can still overwrite the values kept
                    // above.
                    if(taxItem!=null){
                        DynamicObject object = YhsUtils.getTaxItem(org, taxItem.getString("number"));
                        if(object!=null){
                            model.setValue("taxation", object.getBoolean("isverify") ? "hdzs" : "aqhz");
                            model.setValue("verifyrate", object.getBigDecimal("hdrate"));
                        }
                    }
                }
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // Reapplies the field locks only after a successful "save", so they match the values that
        // were just saved.
        if("save".equals(afterDoOperationEventArgs.getOperateKey()) && opResult.isSuccess()){
            setFieldEnable();
        }

    }

    /**
     * Looks up a tpo_taxdeduction record under tax category "008" by number; if none matches, the
     * deduction code field is left as it was, not cleared.
     */
    private void setDeductioncode(String deductioncode) {
        QFilter qFilter = new QFilter("taxcategory.number", "=", "008")
                .and("number", "=", deductioncode);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_taxdeduction", "id,number", qFilter.toArray());
        if(dynamicObject!=null){
            this.getModel().setValue(DEDUCTIONCODE,dynamicObject.getLong("id"));
        }
    }


    /**
     * With "aqsb", both taxation and verifyrate are locked. Otherwise taxation is editable and
     * verifyrate is editable only when taxation is "hdzs"; for example, "aqhz" locks verifyrate.
     */
    private void setFieldEnable(){
        String declaretype=(String)this.getModel().getValue("declaretype");
        String taxation=(String)this.getModel().getValue("taxation");
        if("aqsb".equals(declaretype)){
            this.getView().setEnable(Boolean.FALSE, new String[]{"taxation","verifyrate"});
        }else{
            this.getView().setEnable(Boolean.TRUE, new String[]{"taxation"});
            if("hdzs".equals(taxation)){
                this.getView().setEnable(Boolean.TRUE, new String[]{"verifyrate"});
            }else{
                this.getView().setEnable(Boolean.FALSE, new String[]{"verifyrate"});
            }


        }
    }




}
