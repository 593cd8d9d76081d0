/*
 * Drives the accrual worksheet list. It limits the rows to the draft types listed by
 * TcretAccrualEnum, shows the tax period as one column, and opens each row in the form that
 * matches its drafttype. It refreshes the list after "newjtd" or "deletejtd". For "checkjtd", it
 * demands a single selected row before the operation runs. Afterwards it opens the provision-tax
 * list, passing that worksheet's org, tax system and bill number as custom parameters.
 */
package kd.taxc.tcret.formplugin.accrual;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.constant.TcretAccrualConstant;
import kd.taxc.tcret.common.enums.TcretAccrualEnum;

import org.apache.commons.lang3.ObjectUtils;

public class TcretAccrualDraftListPlugin extends AbstractListPlugin implements TcretAccrualConstant {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ListSelectedRowCollection selectedRows = args.getListSelectedData();

        // Only "checkjtd" with more than one selected row is cancelled. No selection or a single
        // row goes through to the operation.
        if (args.getSource() instanceof Donothing
                && StringUtil.equalsIgnoreCase("checkjtd", ((Donothing) args.getSource()).getOperateKey())
                && ObjectUtils.isNotEmpty(selectedRows) && selectedRows.size() > 1) {

            args.setCancel(true);
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择一条数据", "TcretAccrualDraftListPlugin_0", "taxc-tcret"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {

        BillList billlist = this.getControl("billlistap");
        String operateKey = evt.getOperateKey();
        // The list is reloaded so that created or deleted worksheets show without a manual
        // refresh.
        if (StringUtil.equalsIgnoreCase(operateKey, "newjtd") || StringUtil.equalsIgnoreCase(operateKey, "deletejtd")) {
            billlist.refresh();
        } else if (StringUtil.equalsIgnoreCase(operateKey, "checkjtd")) {

            String entityId = ((Donothing) evt.getSource()).getEntityId();
            // Only the first successful primary key is used. If none succeeded, nothing opens.
            List<Object> ids = evt.getOperationResult().getSuccessPkIds();
            if (ObjectUtils.isNotEmpty(ids)) {

                // Loads just the fields needed to build the page parameters, not the whole bill.
                String selectProperties = "billno,org.id ,taxsystem.id,drafttype";
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ids.get(0), entityId,
                        selectProperties);

                openProvistonBillPage(dynamicObject.getString("org.id"), dynamicObject.getString("taxsystem.id"),
                        dynamicObject.getString("billno"));
            }
        }
    }

    /**
     * Opens the itp_proviston_taxes bill list as a new main tab. All context about the worksheet
     * travels in custom parameters.
     */
    private void openProvistonBillPage(String orgId, String taxsystem, String draftBillNo) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("itp_proviston_taxes");
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> hashMap = Maps.newHashMap();
        // 是否是计提底稿过来的标志
        hashMap.put("isFromDraft", "true");
        // 计提底稿的编号
        hashMap.put("entitynumber", draftBillNo);
        // 企业
        hashMap.put("orgId", orgId);
        // 税收制度
        hashMap.put("taxsystem", taxsystem);
        // 计提底稿中的可用税种
        hashMap.put("taxtype.number", "007,008,009,011,018,022");
        listShowParameter.setCustomParams(hashMap);
        this.getView().showForm(listShowParameter);
    }

    /**
     * 点击超链接时按底稿类型打开对应的底稿
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling the default hyperlink action lets the form chosen by drafttype open in its
        // place.
        args.setCancel(true);

        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        // The row is read through tcret_fcs_accrual_draft whatever its type. Its drafttype then
        // selects the target form through TcretAccrualEnum.
        DynamicObject current = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(),
                "tcret_fcs_accrual_draft");
        String accrualDraftType = current.getString("drafttype");
        HashMap<String, Object> customParams = new HashMap<>();
        customParams.put("drafttype", accrualDraftType);
        String formId = TcretAccrualEnum.getEntityByDraftType(accrualDraftType);
        PageShowCommon.showBill(ShowType.MainNewTabPage, formId, current.get("id"), this.getView(),
                customParams, OperationStatus.EDIT);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // Only the "skssqq" column is reformatted. It shows the start and end dates in the Chinese
        // date pattern, joined by "-".
        if ("skssqq".equals(columnDesc.getKey())) {
            String skssqq = DateUtils.format(data.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
            String skssqz = DateUtils.format(data.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
            e.setFormatValue(skssqq + "-" + skssqz);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Adds a drafttype filter to the list query, so rows whose type is not listed by
        // TcretAccrualEnum are hidden.
        e.getQFilters().add(new QFilter("drafttype", QCP.in, TcretAccrualEnum.getAllDraftTypes()));
    }
}
