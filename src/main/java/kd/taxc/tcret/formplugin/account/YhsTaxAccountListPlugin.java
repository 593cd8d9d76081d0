/*
 * Drives the stamp duty ledger list: it shows the tax period column as one range, takes a default
 * organization from the opener's custom parameters, and opens modal pages for toolbar operations
 * and for hyperlink clicks. The organization given under "orgid" is kept in the page cache as
 * "verifyOrg" by filterContainerInit, and afterDoOperation and setOrgid later read it, so it only
 * has an effect after the filter container is built. closedCallBack then refreshes the list, shows
 * a notice, or writes a chosen tax office onto the selected ledger rows and saves them.
 */
package kd.taxc.tcret.formplugin.account;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 印花税台账列表插件
 */
public class YhsTaxAccountListPlugin extends AbstractListPlugin {
    /**
     * AUTOGET, ADDNEW and TAXOFFICEMANAGE are matched against operation keys, and TAXOFFICEMANAGE
     * and ADDNEW also serve as close callback action ids.
     */
    private static final String AUTOGET = "autoget";
    private static final String ADDNEW = "addnew";
    private static final String TAXOFFICEMANAGE = "taxofficemanage";
    /**
     * Form ids of the pages this list opens; closedCallBack matches the returned action ids
     * against several of them.
     */
    private static final String TCRET_YHSSYCJ_COMFIRM = "tcret_yhssycj_comfirm";
    private static final String TCRET_TAX_SOURCE_TZ = "tcret_tax_source_tz";
    private static final String TCRET_YHS_TAX_ACCOUNT = "tcret_yhs_tax_account";
    private static final String TCRET_YHSTZ_TJBZ = "tcret_yhstz_tjbz";
    private static final String TCRET_YHS_PREPAY_TC = "tcret_yhs_prepay_tc";
    private static final String TCRET_YHS_TAX_ACCOUNT_ADD = "tcret_yhs_tax_account_add";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // Only the skssqq column is reformatted, so that it shows the period start and the period
        // end joined by a hyphen in one cell.
        if ("skssqq".equals(columnDesc.getKey())) {
            String skssqq = DateUtils.format(data.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
            String skssqz = DateUtils.format(data.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
            e.setFormatValue(skssqq + "-" + skssqz);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The opening page may pass an organization id under "orgid"; without it the org filter
        // keeps its own default.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object org = customParams.get("orgid");
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            // The value is cast to String when cached, so the opener must pass the id as a string.
            if (org != null && filterColumn.getFieldName().equals("org.id")) {
                if (filterColumn instanceof CommonFilterColumn) {
                    filterColumn.setDefaultValue(org.toString());
                    // Cached so that later dialogs open for the same organization as the list
                    // filter.
                    this.getPageCache().put("verifyOrg", (String) org);
                }
            }
        }


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        Map<String, Object> customParams = new HashMap<>();
        // This is null when no organization was passed to the list; the dialogs opened below then
        // get a null "org".
        customParams.put("org", getPageCache().get("verifyOrg"));
        if (AUTOGET.equals(itemKey)) {
            String operateName = ResManager.loadKDString("自动取数", "YhsTaxAccountListPlugin_4", "taxc-tcret");
            String operateDescription = String.format(ResManager.loadKDString("打开印花税台账自动取数页面成功", "YhsTaxAccountListPlugin_3", "taxc-tcret"));
            OperatorDialogUtils.operateDialog("ccxws", TCRET_YHS_TAX_ACCOUNT, operateName, operateDescription);
            PageShowCommon.showForm(ShowType.Modal, TCRET_YHSSYCJ_COMFIRM, this.getView(), customParams, this);
        } else if (TAXOFFICEMANAGE.equals(itemKey)) {
            // Lets the user pick a tax office from the bastax_taxorgan list; the TAXOFFICEMANAGE
            // callback sends the choice to updateTaxoffice.
            ListShowParameter parameter = (ListShowParameter) ShowFormHelper.createShowListForm("bastax_taxorgan", false, 2);
            parameter.setCloseCallBack(new CloseCallBack(this, TAXOFFICEMANAGE));
            this.getView().showForm(parameter);
        } else if (ADDNEW.equals(itemKey)) {
            // Opens the add page in ADDNEW status; on close, the ADDNEW branch of closedCallBack
            // reports success.
            FormShowParameter showParameter = new FormShowParameter();
            setOrgid(showParameter);
            showParameter.setFormId(TCRET_YHS_TAX_ACCOUNT_ADD);
            showParameter.setCloseCallBack(new CloseCallBack(this, ADDNEW));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.ADDNEW);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Falls back to the current request's org when nothing is cached. For example, cached "123"
     * gives 123L, and a blank value gives RequestContext's org id. A cached value that is not a
     * number makes Long.parseLong throw.
     */
    private void setOrgid(FormShowParameter showParameter) {
        String orgid = this.getPageCache().get("verifyOrg");
        showParameter.setCustomParam("org", StringUtil.isNotBlank(orgid) ? Long.parseLong(orgid) : RequestContext.get().getOrgId());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        BillList list = (BillList) this.getControl("billlistap");
    	 // These pages change ledger data themselves, so closing any of them only refreshes the
    	 // list, whatever they return.
    	 if (TCRET_TAX_SOURCE_TZ.equals(actionId) || TCRET_YHSSYCJ_COMFIRM.equals(actionId)
                || TCRET_YHSTZ_TJBZ.equals(actionId) || TCRET_YHS_PREPAY_TC.equals(actionId)) {
            list.refresh();
        } else if (TAXOFFICEMANAGE.equals(actionId)) {
            // An empty return, as when the picker closes without a choice, leaves every ledger row
            // unchanged.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
            if (EmptyCheckUtils.isNotEmpty(returnData)) {
                updateTaxoffice(returnData);
            }
        } else if (ADDNEW.equals(actionId)) {
            // Any non-empty return counts as a saved record; the refresh operation then reloads
            // the list.
            Object returnData = e.getReturnData();
            if (EmptyCheckUtils.isNotEmpty(returnData)) {
                String msg = ResManager.loadKDString("新增成功", "YhsTaxAccountListPlugin_5", "taxc-tcret");
                this.getView().showSuccessNotification(msg);
                this.getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList list = (BillList) this.getControl("billlistap");
        // The clicked record is taken from the list's current selected row, and its primary key
        // must be a Long for the cast below.
        ListSelectedRow rowInfo = list.getCurrentSelectedRowInfo();
        Long pkid = (Long) (rowInfo.getPrimaryKeyValue());
        // The remark branch uses this record without a null check, while the calctaxamount branch
        // skips a missing record.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(rowInfo.getPrimaryKeyValue(), TCRET_YHS_TAX_ACCOUNT);
        if (args.getFieldName().equals("remark")) {
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("billid", rowInfo.getPrimaryKeyValue());
            customParams.put("remark", object.getString("remark"));
            PageShowCommon.showForm(ShowType.Modal, TCRET_YHSTZ_TJBZ, this.getView(), customParams, this);
            // Cancelling stops the list's default hyperlink handling, so only the remark dialog
            // opens.
            args.setCancel(true);
        } else if (args.getFieldName().equals("calctaxamount") && object != null) {
            String datasource = object.getString("datasource");
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("billid", rowInfo.getPrimaryKeyValue());
            // Rows from the system source open the tax source detail with their serial number,
            // account org and business dimension. Prepay rows open the prepay page instead. Any
            // other source leaves the click uncancelled, so the default handling runs.
            if (StringUtil.equals("system", datasource)) {
                customParams.put("org", String.valueOf(object.get("org.id")));
                customParams.put("skssqq", DateUtils.format(object.getDate("skssqq")));
                customParams.put("skssqz", DateUtils.format(object.getDate("skssqz")));
                customParams.put("serialno", object.getString("serialno"));
                customParams.put("accountorg", object.getString("accountorg.id"));
                customParams.put("bizdimensionid", object.getString("bizdimensionid"));
                PageShowCommon.showForm(ShowType.Modal, TCRET_TAX_SOURCE_TZ, this.getView(), customParams, this);
                args.setCancel(true);
            } else if (StringUtil.equals("prepay", datasource)) {
                customParams.put("pkid", pkid);
                customParams.put("org", String.valueOf(object.get("org.id")));
                customParams.put("skssqq", DateUtils.format(object.getDate("skssqq")));
                customParams.put("skssqz", DateUtils.format(object.getDate("skssqz")));
                // Prepay rows pass their own id as the serial number, and pkid carries the same
                // key.
                customParams.put("serialno", object.getString("id"));
                PageShowCommon.showForm(ShowType.Modal, TCRET_YHS_PREPAY_TC, this.getView(), customParams, this);
                args.setCancel(true);
            }
        }
    }

    /**
     * Only the first returned row is used as the tax office. It is written onto every selected
     * ledger row except rows whose datasource is prepay; each prepay row gets an error notice with
     * its row number instead.
     */
    private void updateTaxoffice(ListSelectedRowCollection returnData) {
        ListSelectedRow row = returnData.get(0);
        Long taxofficeId = (Long) row.getPrimaryKeyValue();
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Maps each primary key to a one-based row number for the error message; for example, row
        // key 0 is shown as row 1. The later lookup by the record's "id" only finds a value if
        // that key has the same type.
        Map<Object, Object> rowkeyMap = selectedRows.stream().collect(Collectors.toMap(ListSelectedRow::getPrimaryKeyValue, ListSelectedRow->ListSelectedRow.getRowKey()+1));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(TCRET_YHS_TAX_ACCOUNT));
        for (DynamicObject dynamicObject : dynamicObjects) {
            // A row whose datasource is null would throw here, since equals is called on that
            // value.
            if (dynamicObject.get("datasource").equals("prepay")) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行从增值税预缴申报表内取数，不能切换税务机关，请关闭从预缴申报表取数参数后，再操作", "YhsTaxAccountListPlugin_6", "taxc-tcret"),rowkeyMap.get(dynamicObject.get("id"))));
            } else {
                dynamicObject.set("taxoffice", taxofficeId);
            }
        }
        // Every loaded record is saved, prepay rows included, although those are unchanged; the
        // refresh then shows the new tax offices.
        SaveServiceHelper.save(dynamicObjects);
        billList.refresh();
    }

}
