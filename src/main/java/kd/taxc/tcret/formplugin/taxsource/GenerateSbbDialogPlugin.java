/*
 * Dialog that collects an organization, tax office and declaration date and lists matching
 * tax-source rows from YhsTaxSourceServiceHelper. On creation it picks a default taxpayer
 * organization the user may access and fills the tax office from that organization's tax main
 * record. Changing the organization runs a license check and refills the tax office, and any
 * change to organization, tax office or date reloads the entry grid. The OK button needs at least
 * one grid row; it then returns the org id, tax office id and formatted declaration date to the
 * parent form, closes, and records an operation entry.
 */
package kd.taxc.tcret.formplugin.taxsource;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.tcret.business.taxsource.YhsTaxSourceServiceHelper;
import kd.taxc.tcret.formplugin.license.ExtendAbstractBillPlugin;

public class GenerateSbbDialogPlugin extends ExtendAbstractBillPlugin {

    private static final String ORG = "org";
    private static final String TAXOFFICE = "taxoffice";
    private static final String DECLAREDATE = "declaredate";


    private static final String FIELDS = "taxitem,subtaxitem,skssqq,skssqz,declaretype,taxation,verifybasis,ynse,deductioncode";

    @Override
    public void registerListener(EventObject e) {
        // Only btnok is registered, so click handles just that button.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId());
        List<Long> orgIds = taxResult.getData();
        // Without any permitted taxpayer organization the form stays empty and only shows the
        // error.
        if (EmptyCheckUtils.isEmpty(orgIds)) {
            getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础资料进行配置或联系管理员。", "GenerateSbbDialogPlugin_0", "taxc-tcret", new Object[0]));
            return;
        }

        Long orgId = RequestContext.get().getOrgId();
        // The current org is kept only if permitted; e.g. current 100 with permitted [200, 300]
        // defaults to 200.
        if (!orgIds.contains(orgId)) {
            orgId = orgIds.get(0);
        }
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        this.getModel().setValue(ORG, orgId);
        // Tax office and grid are filled only when the organization has a tax main record.
        if (null != result.getData()) {
            DynamicObject taxoffice = ((DynamicObject) result.getData()).getDynamicObject(TAXOFFICE);
            this.getModel().setValue(TAXOFFICE, taxoffice);
            refreshEntryEntity();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // 判断是否因修改组织值而触发的值改变事件
        if (ORG.equals(name)) {
            DynamicObject org = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // A cleared organization gives id 0, which is still used for the tax main lookup and
            // the grid refresh below.
            long orgId = org != null ? org.getLong("id") : 0;
            if (org != null) {
                boolean notAuthorize = LicenseCheckServiceHelper.check(orgId, this.getView(), "tcret");
                // check returns true when the organization is not licensed, so both fields are
                // cleared and no refresh happens.
                if (notAuthorize) {
                    this.getModel().setValue(ORG, null);
                    this.getModel().setValue(TAXOFFICE, null);
                    return;
                }
            }
            DynamicObject taxMain = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId).getData();
            if (taxMain != null) {
                this.getModel().setValue("taxoffice", taxMain.get("taxoffice"));
            } else {
                this.getModel().setValue("taxoffice", null);
            }
            refreshEntryEntity();
        } else if (TAXOFFICE.equals(name) || DECLAREDATE.equals(name)) {
            refreshEntryEntity();
        }
    }
    private void refreshEntryEntity() {
        // The ids are read from the _id properties of the reference fields, so an empty field
        // gives 0.
        DynamicObject entity = this.getModel().getDataEntity();
        long orgId = entity.getLong("org_id");
        long taxofficeId = entity.getLong("taxoffice_id");
        Date declaredate = entity.getDate("declaredate");
        List<DynamicObject> dynamicObjects = YhsTaxSourceServiceHelper.queryYhsTaxSource(orgId, taxofficeId, declaredate);
        // Existing rows are deleted first, so the grid always mirrors the latest query instead of
        // accumulating.
        this.getModel().deleteEntryData("entryentity");
        // The row writes are bracketed by beginInit and endInit and followed by a single
        // updateView of the grid.
        this.getModel().beginInit();
        for (DynamicObject dynamicObject : dynamicObjects) {
            int row = this.getModel().createNewEntryRow("entryentity");
            // Each query result must expose every name in FIELDS, since values are copied property
            // by property into the new row.
            String[] split = FIELDS.split(",");
            for (String field : split) {
                this.getModel().setValue(field, dynamicObject.get(field), row);
            }
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void click(EventObject evt) {
        // The row count reflects the last refresh, so an empty query result blocks generation.
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        if(rowCount == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("印花税税源中可供申报的数据为空，无法生成申报表。", "GenerateSbbDialogPlugin_1", "taxc-tcret", new Object[0]));
            return;
        }
        Map<String, Object> custom = new HashMap<>();
        DynamicObject dataEntity = getModel().getDataEntity();
        // Both ids are passed as strings, and the date is passed as text formatted by DateUtils.
        custom.put("orgid", dataEntity.getString("org_id"));
        custom.put("taxoffice", dataEntity.getString("taxoffice_id"));
        custom.put("declaremonth", kd.taxc.bdtaxr.common.util.date.DateUtils.format(dataEntity.getDate("declaredate")));
        // Data goes to the parent before the dialog closes, and the operation entry is written
        // afterwards.
        getView().returnDataToParent(custom);
        getView().close();
        String operateName = ResManager.loadKDString("确定", "GenerateSbbDialogPlugin_2", "taxc-tcret", new Object[0]);
        String operateDescription = ResManager.loadKDString("生成申报表成功", "GenerateSbbDialogPlugin_3", "taxc-tcret", new Object[0]);
        OperatorDialogUtils.operateDialog("ccxws", "tcret_yhs_tax_source_info", operateName, operateDescription);
    }
}
