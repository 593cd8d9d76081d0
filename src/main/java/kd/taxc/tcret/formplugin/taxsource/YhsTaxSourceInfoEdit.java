/*
 * Edit-form logic for a single stamp tax source record. A new record is checked against the org's
 * zero-declare parameter, then gets taxoffice from the org's tax main data and a paytype chosen
 * from the org and taxoffice pair. Field changes drive a chain of derived values: taxitem or
 * verifybasis produce ynse from the item's tax rate, and ynse or deductioncode produce deducttax.
 * The three base-data pickers share one F7 filter through beforeF7Select.
 */
package kd.taxc.tcret.formplugin.taxsource;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.taxsource.BeforeF7FilterHelper;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;
import kd.taxc.tcret.common.utils.YhsUtils;

/**
 * 印花税税源信息编辑插件
 */
public class YhsTaxSourceInfoEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String ORG = "org";
    private static final String TAXITEM = "taxitem";
    private static final String SUB_TAX_ITEM = "subtaxitem";

    private static final String DEDUCTIONCODE = "deductioncode";


    /**
     * Registers this plugin as the before-F7 listener on the taxitem, subtaxitem and deductioncode
     * pickers, so every lookup on them passes through beforeF7Select.
     */
    @Override
    public void initialize() {
        BasedataEdit taxitem = (BasedataEdit) this.getControl(TAXITEM);
        taxitem.addBeforeF7SelectListener(this);


        BasedataEdit subTaxItem = (BasedataEdit) this.getControl(SUB_TAX_ITEM);
        subTaxItem.addBeforeF7SelectListener(this);

        BasedataEdit deductioncode = (BasedataEdit) this.getControl(DEDUCTIONCODE);
        deductioncode.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            // A zero-declare org blocks the new record: the user sees an error naming the org, org
            // is cleared, and the return skips the taxoffice and paytype defaults.
            boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", org.getLong("id"));
            if (zeroDeclare) {
                String orgname = OrgUtils.getOrgNameById(org.getString("id"));
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s组织的印花税为零申报，不能生成台账", "YhsTaxSourceInfoEdit_0", "taxc-tcret", new Object[0]), orgname));
                this.getModel().setValue("org", null);
                return;
            }
            // 根据税务主体信息设置征收机关
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
            if (result.getData() != null) {
                this.getModel().setValue("taxoffice", ((DynamicObject) result.getData()).getLong("taxoffice.id"));
            }

            // The taxoffice value set just above must already be in the model, because
            // verifyTaxoffice reads it back together with org; true gives paytype "bdjn", anything
            // else "ydjn", including when no tax main data was found and taxoffice was not set
            // here.
            if (YhsAccountServiceHelper.verifyTaxoffice(this.getModel().getValue("org"), this.getModel().getValue("taxoffice"))) {
                this.getModel().setValue("paytype", "bdjn");
            } else {
                this.getModel().setValue("paytype", "ydjn");
            }
        }


    }

    @Override
    public void afterBindData(EventObject e) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            // A record whose org has the zero-declare parameter on is shown with the item,
            // voucher, deduction and tax amount fields disabled.
            boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", org.getLong("id"));
            if (zeroDeclare) {
                setEnable();
            }
        }


    }

    private void setEnable() {
        this.getView().setEnable(false, "taxitem", "subtaxitem", "voucherno", "vouchername", "vouchernum", "voucherdate", "deductioncode", "yjse", "calctaxamount");
    }


    /**
     * Every registered picker is filtered the same way, by handing the event and the current view
     * to BeforeF7FilterHelper.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        BeforeF7FilterHelper.beforeF7(evt, getView());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read; its old value is what tells a first
        // choice of taxitem apart from a replacement.
        ChangeData changeData = e.getChangeSet()[0];
        IDataModel model = this.getModel();
        if (TAXITEM.equals(name) || "verifybasis".equals(name)) {
            // 应纳税金额
            String declaretype = (String) model.getValue("declaretype");
            DynamicObject taxItem = (DynamicObject) model.getValue("taxitem");
            DynamicObject org = (DynamicObject) model.getValue("org");
            // Replacing an existing taxitem clears the sub-item, voucher, deduction and amount
            // fields tied to the old item, while a first selection with an empty old value keeps
            // them. For declaretype "acsb" taxation resets to "aqhz" with a zero verifyrate. If
            // YhsUtils then finds an item for the org and the new item number, taxation becomes
            // "hdzs" or "aqhz" by its isverify flag, and verifyrate takes its hdrate.
            if (TAXITEM.equals(name) && EmptyCheckUtils.isNotEmpty(changeData.getOldValue())) {
                model.setValue("subtaxitem", null);
                model.setValue("voucherno", null);
                model.setValue("vouchername", null);
                model.setValue("vouchernum", null);
                model.setValue("voucherdate", null);
                model.setValue("calctaxamount", BigDecimal.ZERO);
                model.setValue("deductioncode", null);
                model.setValue("yjse", null);
                if ("acsb".equals(declaretype)) {
                    model.setValue("taxation", "aqhz");
                    model.setValue("verifyrate", BigDecimal.ZERO);
                }
                if (taxItem != null) {
                    DynamicObject object = YhsUtils.getTaxItem(org, taxItem.getString("number"));
                    if (object != null) {
                        model.setValue("taxation", object.getBoolean("isverify") ? "hdzs" : "aqhz");
                        model.setValue("verifyrate", object.getBigDecimal("hdrate"));
                    }
                }
            }

            // ynse is recomputed on every taxitem or verifybasis change. A rate written with "‰"
            // has the sign stripped and is divided by 1000, otherwise it is parsed as is: "3‰"
            // gives 0.003, and a verifybasis of 10000 then gives 30. A null verifybasis counts as
            // zero, and 2 is passed to multiplyObject with the operands.
            if (taxItem != null) {
                BigDecimal verifybasis = (BigDecimal) model.getValue("verifybasis");
                String taxrate = taxItem.getString("taxrate");
                if (StringUtil.isNotEmpty(taxrate)) {
                    String replace = taxrate.replace("‰", "");
                    BigDecimal bigDecimal = new BigDecimal(replace);
                    if (taxrate.contains("‰")) {
                        bigDecimal = bigDecimal.divide(BigDecimal.valueOf(1000));
                    }
                    BigDecimal multiply = BigDecimalUtil.multiplyObject(bigDecimal, verifybasis == null ? BigDecimal.ZERO : verifybasis, 2);
                    model.setValue("ynse", multiply);
                }
            }
        } else if ("declaretype".equals(name)) {
            String declaretype = (String) model.getValue("declaretype");
            // For declaretype "acsb" both period dates skssqq and skssqz are set to the same day:
            // the voucherdate if one is set, otherwise the current date.
            if (StringUtil.equals("acsb", declaretype)) {
                Object voucherdate = this.getModel().getValue("voucherdate");
                if (voucherdate != null) {
                    model.setValue("skssqz", voucherdate);
                    model.setValue("skssqq", voucherdate);
                } else {
                    model.setValue("skssqz", new Date());
                    model.setValue("skssqq", new Date());
                }
            }

        } else if ("ynse".equals(name) || DEDUCTIONCODE.equals(name)) {
            DynamicObject deductioncode = (DynamicObject) model.getValue("deductioncode");
            BigDecimal ynse = (BigDecimal) model.getValue("ynse");
            // deducttax follows deductiontype: "1" takes the whole ynse, and "2" takes half
            // rounded half-up to two decimals, e.g. 30.05 gives 15.025 and so 15.03. Any other
            // type leaves deducttax unchanged, and with no deductioncode it is set to zero.
            if (deductioncode != null) {
                String deductiontype = deductioncode.getString("deductiontype");
                switch (deductiontype) {
                    case "1":
                        model.setValue("deducttax", ynse);
                        break;
                    case "2":
                        model.setValue("deducttax", ynse.divide(BigDecimal.valueOf(2)).setScale(2, BigDecimal.ROUND_HALF_UP));
                        break;
                    default:
                        break;
                }
            } else {
                model.setValue("deducttax", BigDecimal.ZERO);
            }
        }


    }


}
