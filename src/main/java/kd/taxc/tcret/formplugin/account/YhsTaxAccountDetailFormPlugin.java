/*
 * Shows one stamp-tax prepayment detail row, lets the user change its adjustment amount, and saves
 * the result. The opening parameters serialno, org, skssqq and skssqz select the detail through
 * YhsAccountServiceHelper, and the row is filled when the form is created. Editing adjustamount
 * recomputes totalamount as amount plus adjustment. On the save operation, a single transaction
 * writes totalamount into the summary account record's calctaxamount, deletes existing detail
 * records for the same period, organization and serial number, and saves a new record built from
 * the row, after which the form closes.
 */
package kd.taxc.tcret.formplugin.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.business.taxsource.YhsAccountServiceHelper;

/**
 * 印花税税收台账表单插件
 *
 */
public class YhsTaxAccountDetailFormPlugin extends AbstractFormPlugin implements SelectRowsEventListener {

    /**
     * Entry holding the single detail row; only row 0 is read back on save.
     */
    private static final String ENTRYENTITY_CARD = "entryentitycard";
    private static final String TCRET_YHS_TAX_ACCOUNT = "tcret_yhs_tax_account";
    private static final String TCRET_YHS_PREPAY_DETA = "tcret_yhs_prepay_deta";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formParame = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formParame.getCustomParams();
        String serialno = (String) customParams.get("serialno");
        String orgId = (String) customParams.get("org");
        String startdate = (String) customParams.get("skssqq");
        String enddate = (String) customParams.get("skssqz");
        // The OK button is enabled only when the parent view holds the given permission.
        if (!PermissionUtils.hasSpecificPerm(this.getView().getParentView(),"4715a0df000000ac")) {
            this.getView().setEnable(Boolean.FALSE, "btnok");
        } else {
            this.getView().setEnable(Boolean.TRUE, "btnok");
        }
        // If no detail matches, the grid stays empty; the OK button state is already set.
        DynamicObject accountDetail = YhsAccountServiceHelper.queryYhsAccountDetails(serialno, orgId, startdate, enddate);
        if (EmptyCheckUtils.isEmpty(accountDetail)) {
            return;
        }
        getModel().beginInit();
        int rowIndex = getModel().createNewEntryRow(ENTRYENTITY_CARD);
        getModel().setValue("serialno", accountDetail.getString("taxaccountserialno"), rowIndex);
        getModel().setValue("prepayitem", accountDetail.getString("prepayitem"), rowIndex);
        getModel().setValue("taxorg", accountDetail.getLong("taxorg"), rowIndex);
        getModel().setValue("amount", accountDetail.getBigDecimal("amount"), rowIndex);
        getModel().setValue("adjustamount", accountDetail.getBigDecimal("adjustamount"), rowIndex);
        // The total is amount plus adjustment, e.g. 100.00 and -20.00 give 80.00; a null in either
        // field would make add throw NullPointerException.
        getModel().setValue("totalamount", accountDetail.getBigDecimal("amount").add(accountDetail.getBigDecimal("adjustamount")), rowIndex);
        getModel().setValue("tzsm", accountDetail.getString("tzsm"), rowIndex);
        getModel().endInit();
        getView().updateView(ENTRYENTITY_CARD);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is read, and its row index locates the amount on that
        // row.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        // 调整金额
        if ("adjustamount".equals(name)) {
            BigDecimal adjustamount = (BigDecimal) changeData.getNewValue();
            BigDecimal amount = (BigDecimal) getModel().getValue("amount", rowIndex);
            // E.g. an amount of 100 with a new adjustment of 15 stores 115 as the total.
            this.getModel().setValue("totalamount", BigDecimalUtil.addObject(adjustamount, amount), rowIndex);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 如果点击保存按钮
        if (args.getSource() instanceof Donothing && "save".equals(((Donothing) args.getSource()).getOperateKey())) {
            FormShowParameter formParam = this.getView().getFormShowParameter();
            Map<String, Object> customParam = formParam.getCustomParams();
            String orgid = (String) customParam.get("org");
            String serialno = (String) customParam.get("serialno");
            // The dates are parsed from the same strings used when loading, so the delete filter
            // matches the period of the shown detail.
            Object skssqq = DateUtils.stringToDate((String) customParam.get("skssqq"));
            Object skssqz = DateUtils.stringToDate((String) customParam.get("skssqz"));
            DynamicObjectCollection entryentitycard = getModel().getEntryEntity(ENTRYENTITY_CARD);
            List<DynamicObject> datas = new ArrayList<>();
            // With an empty grid nothing is written, but the form still closes.
            if (!CollectionUtils.isEmpty(entryentitycard)){
                DynamicObject dynamicObject = entryentitycard.get(0);
                DynamicObject newTypeData = new DynamicObject(EntityMetadataCache.getDataEntityType(TCRET_YHS_PREPAY_DETA));
                newTypeData.set("taxaccountserialno", dynamicObject.getString("serialno"));
                newTypeData.set("prepayitem", dynamicObject.getString("prepayitem"));
                newTypeData.set("amount", dynamicObject.getBigDecimal("amount"));
                newTypeData.set("adjustamount", dynamicObject.getBigDecimal("adjustamount"));
                newTypeData.set("totalamount", dynamicObject.getBigDecimal("totalamount"));
                newTypeData.set("tzsm", dynamicObject.getString("tzsm"));
                // Both taxorg and org take the organization id string from the opening parameters.
                newTypeData.set("taxorg", orgid);
                newTypeData.set("org", orgid);
                newTypeData.set("skssqq", skssqq);
                newTypeData.set("skssqz", skssqz);
                datas.add(newTypeData);
                // 更新税收台账表计算预缴印花税
                DynamicObject summaryObject = BusinessDataServiceHelper.loadSingle(customParam.get("pkid"), TCRET_YHS_TAX_ACCOUNT);
                summaryObject.set("calctaxamount",dynamicObject.getBigDecimal("totalamount"));
                // The summary update, the delete and the insert share one transaction; any
                // Throwable marks rollback and is rethrown wrapped, so the close below is skipped.
                try(TXHandle h = TX.required()){
                    try {
                        SaveServiceHelper.save(new DynamicObject[] {summaryObject});
                        // 新增 删除原有
                        this.deleteDetail(serialno, orgid, skssqq, skssqz);
                        SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
                    } catch (Throwable t) {
                        h.markRollback();
                        throw new RuntimeException(t);
                    }
                }
            }
            this.getView().close();
        }
    }

    /**
     * 删除源数据
     *
     */
    private void deleteDetail(String serialno, String orgId, Object skssqq, Object skssqz) {
        // All four conditions must match for a record to be deleted; orgId is parsed with
        // Long.valueOf, so a non-numeric value throws NumberFormatException before anything is
        // deleted.
        DeleteServiceHelper.delete(TCRET_YHS_PREPAY_DETA,
                new QFilter[]{new QFilter("skssqq", QCP.equals, skssqq)
                        .and(new QFilter("skssqz", QCP.equals, skssqz))
                        .and(new QFilter("org", QCP.equals, Long.valueOf(orgId)))
                        .and(new QFilter("taxaccountserialno", QCP.equals, serialno))});
    }

}
