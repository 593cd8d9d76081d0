/*
 * Runs a bill form that edits the prepayment sharing plans of one tax organization, shown as a
 * card entry of plans. Each plan row owns child entries of shared organizations, prepayment items,
 * property subtype items and rule references. Selecting a card makes that plan the model's current
 * plan row and copies its name into the header "planname" field. Pickers opened from click
 * handlers preload the current plan's child rows, and when they close, updateEntity replaces that
 * child entry as a whole. Deleting an organization or a prepayment item goes through a confirm box
 * and also removes the rows that depend on it. Saving is blocked by duplicate plan names or an
 * empty child entry, and closing with changes not yet saved asks the user first.
 */
package kd.taxc.tcret.formplugin.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.rule.TdzzsSharingPlanServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Listens for card selection, tab switches and hyperlink clicks on the rule list, in addition to
 * the bill lifecycle, click, operation and callback events it overrides.
 */
public class TdzzsYjSharingPlanPlugin extends AbstractBillPlugIn implements SelectRowsEventListener, TabSelectListener, HyperLinkClickListener {
    private static final String TABAP = "tabap";
    /**
     * Key under which the current tab is stored in a custom parameter map.
     */
    private static final String CURRENT_TAB = "current_tab";
    private static final String ORG = "org";
    /**
     * Serves as the key of the close toolbar item and also as the callback id of the confirm box
     * shown before closing.
     */
    private static final String ITEM_CLOSE = "bar_close";
    /**
     * Resource project id passed to every ResManager lookup in this class.
     */
    private static final String systemType = "taxc-tcret";
    /**
     * Joins the change messages of different plans in checkChangeData, one plan per line.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");
    /**
     * Entry keys: planentity is the card entry of plans, and the other four are read through the
     * model as children of the current plan row.
     */
    private static final String PLANENTITY = "planentity";
    private static final String RULEENTITY = "ruleentity";
    private static final String ORGENTITY = "orgentity";
    private static final String PREPAYENTITY = "prepayentity";
    private static final String FCLXZMENTITY = "fclxzmentity";

    @Override
    public void initialize() {
        CardEntry planentity = this.getControl(PLANENTITY);
        planentity.addSelectRowsListener(this);
        Tab tab = this.getView().getControl(TABAP);
        tab.addTabSelectListener(this);

        BillList billlist = (BillList) this.getView().getControl("yjrulelist");
        billlist.addHyperClickListener(this);
    }


    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("flex_addorg", "vector_addorg", "label_addorg", "label_moreorg", "labelcreate", "flex_addprepay", "vector_addprepay", "label_addprepay", "label_moreprepay", "flex_addfclxzm", "vector_addfclxzm", "label_addfclxzm", "label_morefclxzm");
        this.addItemClickListeners("advcontoolbarap1");
        Toolbar toolbarMain = this.getControl("tbmain");
        toolbarMain.addItemClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        this.getModel().setValue(ORG, this.getOrgid(customParams));
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        // When neither custom parameters nor a parent view gave an organization, the model value
        // is still null here and the permission default is used instead.
        if (org == null) {
            Long orgid = PermissionUtils.getDefaultOrgId();
            this.getModel().setValue(ORG, orgid);
        }
        org = (DynamicObject) this.getModel().getValue(ORG);
        // The "initialized" flag is put into the parameters that showBill merges into the form
        // show parameter, so when the bill reloads this branch is skipped and no second lookup or
        // reload happens.
        if (org != null && !customParams.containsKey("initialized")) {
            String orgId = org.getString("id");
            Map<String, Object> custom = new HashMap<>();
            custom.put("orgid", orgId);
            custom.put("initialized", Boolean.TRUE);
            QFilter filter = new QFilter("org", "=", Long.parseLong(orgId));
            DynamicObject plan = TdzzsSharingPlanServiceHelper.querySharingPlan(filter);
            if (plan != null) {
                this.showBill(plan.getLong("id"), custom);
            } else {
                this.showBill(null, custom);
            }
        }

    }

    /**
     * Returns the "orgid" custom parameter as given, otherwise the parent view's organization id
     * as a long, otherwise an empty string when there is no parent view or it has no organization.
     */
    public Object getOrgid(Map<String, Object> customParams) {
        Object orgId = customParams.get("orgid");
        if (orgId != null) {
            return orgId;
        } else if (this.getView().getParentView() != null) {
            DynamicObject dynamicObject = (DynamicObject) this.getView().getParentView().getModel().getValue(ORG);
            return dynamicObject == null ? "" : dynamicObject.getLong("id");
        } else {
            return "";
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        DynamicObject org;
        if (args.getSource() instanceof Save) {
            org = (DynamicObject) this.getModel().getValue(ORG);
            if (org != null) {
                // Save is cancelled when the organization is not a valid tax main organization;
                // when no organization is set this check is skipped.
                if (!TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "TdzzsYjSharingPlanPlugin_0", systemType, new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            DynamicObjectCollection planentity = this.getModel().getEntryEntity(PLANENTITY);
            // Collects plan names in order, so the first repeated name stops the save, e.g. names
            // A, B, A fail at the third plan with name A in the message.
            Set<String> planMap = new HashSet<>(planentity.size());

            for (int i = 0; i < planentity.size(); ++i) {
                // The child entries are reached through the current plan row, so the loop moves
                // the current row to plan i before counting its organizations, prepayment items,
                // subtypes and rules.
                this.getModel().setEntryCurrentRowIndex(PLANENTITY, i);
                int orgCount = this.getModel().getEntryRowCount(ORGENTITY);
                int prepayCount = this.getModel().getEntryRowCount(PREPAYENTITY);
                int fclxzmCount = this.getModel().getEntryRowCount(FCLXZMENTITY);
                String planName = planentity.get(i).getString("name");
                if (planMap.contains(planName)) {
                    String errMsg = String.format(ResManager.loadKDString("方案名称（%s）重复，请设置不同的方案名称。",
                            "TdzzsYjSharingPlanPlugin_1", systemType, new Object[0]), planName);
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
                planMap.add(planName);

                // Each plan needs at least one row in each of its four child entries; the first
                // plan with an empty one cancels the save and is named in the error.
                if (orgCount == 0) {
                    String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，被共享组织为空，请至少选择一个被共享组织。", "TdzzsYjSharingPlanPlugin_2", systemType, new Object[0]), planName);
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
                if (prepayCount == 0) {
                    String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，适用预缴项目为空，请至少选择一个预缴项目。", "TdzzsYjSharingPlanPlugin_3", systemType, new Object[0]), planName);
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
                if (fclxzmCount == 0) {
                    String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，适用房产类型子目为空，请至少选择一个房产类型子目。", "TdzzsYjSharingPlanPlugin_4", systemType, new Object[0]), planName);
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
                DynamicObjectCollection ruleentity = this.getModel().getEntryEntity(RULEENTITY);
                if (ruleentity.size() == 0) {
                    String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，共享规则为空，请至少选择一条共享规则。", "TdzzsYjSharingPlanPlugin_5", systemType, new Object[0]), planName);
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }

            }
            // The loop left the current row on the last plan, so it is moved back to the first
            // selected card so that the save and later entry access work on the plan the user
            // sees.
            EntryGrid planentitys = this.getControl(PLANENTITY);
            int[] selectRows = planentitys.getSelectRows();
            if (selectRows.length > 0) {
                int planIndex = selectRows[0];
                this.getModel().setEntryCurrentRowIndex(PLANENTITY, planIndex);
            }
        } else if (args.getSource() instanceof Refresh) {
            // Marks a refresh in progress; propertyChanged reads this flag and does not copy the
            // header name into a plan row while it is set, and afterDoOperation clears it.
            this.getPageCache().put("refresh", "true");
        } else if (args.getSource() instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) args.getSource();
            // The framework deletion is cancelled, and the confirm text names the first selected
            // row; the rows are removed only when the user answers Yes in confirmCallBack.
            if ("deleteorg".equals(deleteEntry.getOperateKey())) {
                args.setCancel(true);
                EntryGrid entrye = this.getControl(ORGENTITY);
                entrye.getSelectRows();
                String orgName = this.getModel().getEntryRowEntity(ORGENTITY, entrye.getSelectRows()[0]).getString("orgid.name");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgDeleteConform", this);
                this.showConfirmTips(confirmCallBacks, orgName);
            }
            if ("deleteprepay".equals(deleteEntry.getOperateKey())) {
                args.setCancel(true);
                EntryGrid entrye = this.getControl(PREPAYENTITY);
                entrye.getSelectRows();
                String prepayNo = this.getModel().getEntryRowEntity(PREPAYENTITY, entrye.getSelectRows()[0]).getString("prepayid.number");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("prepayDeleteConform", this);
                this.showConfirmTips(confirmCallBacks, prepayNo);
            }
            if ("deletefclxzm".equals(deleteEntry.getOperateKey())) {
                args.setCancel(true);
                EntryGrid entrye = this.getControl(FCLXZMENTITY);
                entrye.getSelectRows();
                String fclxzmNo = this.getModel().getEntryRowEntity(FCLXZMENTITY, entrye.getSelectRows()[0]).getString("fclxzmid.name");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("fclxzmDeleteConform", this);
                this.showConfirmTips(confirmCallBacks, fclxzmNo);
            }
        }
    }

    /**
     * Shows an OK/Cancel confirm with relabelled buttons. Its message names the item about to be
     * removed and the plan it is removed from, taken from the header "planname" field, which holds
     * the selected plan's name.
     */
    private void showConfirmTips(ConfirmCallBackListener confirmCallBacks, String number) {
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TdzzsYjSharingPlanPlugin_6", systemType, new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "TdzzsYjSharingPlanPlugin_7", systemType, new Object[0]));
        String msg = String.format(ResManager.loadKDString("是否将“%1$s”从“%2$s”规则中剔除？", "TdzzsYjSharingPlanPlugin_8", systemType, new Object[0]), number, this.getModel().getValue("planname"));
        this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperateKey().equals("editrule")) {
            if (checkPlanNotSelected()) {
                return;
            }
            Map<String, Object> custom = new HashMap<>();
            custom.put(ORG, this.getModel().getValue(ORG));
            custom.put(RULEENTITY, this.getModel().getEntryEntity(RULEENTITY));
            Tab tabap = this.getControl(TABAP);
            custom.put(CURRENT_TAB, tabap.getCurrentTab());
            // The rule picker reads the selected plan and organization itself and returns through
            // closedCallBack with "selectRule".
            this.showRuleSelect();
        } else if (args.getSource() instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) args.getSource();
            DynamicObject dynamicObject;
            if ("deleteplan".equals(deleteEntry.getOperateKey())) {
                // Deleting a plan card is persisted right away by saving the whole data entity,
                // without a separate Save operation.
                dynamicObject = this.getModel().getDataEntity(true);
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
        } else if (args.getOperateKey().equals("refresh") && "true".equals(this.getPageCache().get("refresh"))) {
            this.getPageCache().put("refresh", "false");
        }

        // Runs after every operation, so adding or deleting the last plan switches between the
        // data panel and the no-data panel.
        this.setVisible();
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        List<Integer> newRows = evt.getNewRows();
        if (newRows != null && newRows.size() > 0) {
            Integer startRowIndex = newRows.get(0);
            this.resetPlanName(startRowIndex);
            Tab tab = this.getControl(TABAP);
            tab.selectTab(tab.getCurrentTab());
        }
        updateAddLableName();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (ORG.equals(e.getProperty().getName())) {
            // Switching organization reloads the bill, so the change is not marked as unsaved
            // data.
            this.getModel().setDataChanged(false);
            Map<String, Object> custom = new HashMap<>();
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if (org != null) {
                String orgid = org.getString("id");
                custom.put("orgid", orgid);
                QFilter filter = new QFilter("org", "=", Long.parseLong(orgid));
                DynamicObject plan = TdzzsSharingPlanServiceHelper.querySharingPlan(filter);
                if (plan != null) {
                    this.showBill(plan.getLong("id"), custom);
                } else {
                    this.showBill(null, custom);
                }
            }
        } else if ("planname".equals(e.getProperty().getName())) {
            CardEntry planentity = this.getControl(PLANENTITY);
            int[] selectRows = planentity.getSelectRows();
            // During a refresh, resetPlanName sets "planname" from the loaded rows, and the flag
            // stops that value from being written back into a plan row.
            if (selectRows.length > 0 && !"true".equals(this.getPageCache().get("refresh"))) {
                this.getModel().setValue("name", e.getChangeSet()[0].getNewValue(), selectRows[0]);
            }
            updateAddLableName();
        } else if ("orgid".equals(e.getProperty().getName())) {
            updateAddLableName();
        }


    }

    /**
     * Reuses the current form show parameter and merges in the given custom parameters. With a key
     * it switches to edit status on that record; with null it switches to add-new. It then runs
     * "refresh" so the view reloads under the new parameter.
     */
    private void showBill(Object pkId, Map<String, Object> customParams) {
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        billShowParameter.getCustomParams().putAll(customParams);
        if (pkId != null) {
            billShowParameter.setPkId(pkId);
            this.getModel().setValue("id", pkId);
            billShowParameter.setBillStatus(BillOperationStatus.EDIT);
            billShowParameter.setStatus(OperationStatus.EDIT);
        } else {
            billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
            billShowParameter.setStatus(OperationStatus.ADDNEW);
        }
        this.getView().invokeOperation("refresh");
        // The organization field stays editable after the reload so the user can switch to another
        // organization again.
        this.getView().setEnable(Boolean.TRUE, new String[]{ORG});
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        if (e.getEntryProp().getName().equals(PLANENTITY)) {
            CardEntry planentity = this.getControl(PLANENTITY);
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if (rowDataEntities != null && rowDataEntities.length > 0) {
                int rowIndex = rowDataEntities[0].getRowIndex();
                planentity.selectCard(rowIndex);
                planentity.selectRowsChanged(Collections.singletonList(rowIndex), null);
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if (e.getEntryProp().getName().equals(PLANENTITY)) {
            this.resetPlanName(e.getRowIndexs()[0] - 1);
            this.refreshRuleList("yjrule");
            updateAddLableName();
        }
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        BillList billlist = (BillList) this.getView().getControl("yjrulelist");
        ListSelectedRow row = billlist.getCurrentSelectedRowInfo();
        DynamicObject rule = TdzzsSharingPlanServiceHelper.queryRuleById(row.getPrimaryKeyValue());
        if (rule != null) {
            BaseShowParameter param = this.setParms(rule.getString("ruletype"));
            param.setPkId(row.getPrimaryKeyValue());
            this.getView().showForm(param);
        }

    }


    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        // The condition is true only when the source is none of the four organization controls;
        // each part is false only for a control of the right type with the right key.
        if ((!(source instanceof Vector) || !"vector_addorg".equals(((Vector) source).getKey())) && (!(source instanceof Label) || !"label_addorg".equals(((Label) source).getKey())) && (!(source instanceof Label) || !"label_moreorg".equals(((Label) source).getKey())) && (!(source instanceof Container) || !"flex_addorg".equals(((Container) source).getKey()))) {
            if (source instanceof Label && "labelcreate".equals(((Label) source).getKey())) {
                Button button = this.getControl("button_addplan");
                button.click();
            } else if ((!(source instanceof Vector) || !"vector_addprepay".equals(((Vector) source).getKey())) && (!(source instanceof Label) || !"label_addprepay".equals(((Label) source).getKey())) && (!(source instanceof Label) || !"label_moreprepay".equals(((Label) source).getKey())) && (!(source instanceof Container) || !"flex_addprepay".equals(((Container) source).getKey()))) {
                if ((!(source instanceof Vector) || !"vector_addfclxzm".equals(((Vector) source).getKey())) && (!(source instanceof Label) || !"label_addfclxzm".equals(((Label) source).getKey())) && (!(source instanceof Label) || !"label_morefclxzm".equals(((Label) source).getKey())) && (!(source instanceof Container) || !"flex_addfclxzm".equals(((Container) source).getKey()))) {
                    return;
                }

                // Every picker needs a selected plan, because its result is written into the
                // selected plan's child entry.
                if (this.checkPlanNotSelected()) {
                    return;
                }

                this.showFclxzmSelect();
            } else {
                if (this.checkPlanNotSelected()) {
                    return;
                }
                this.showPrepaySelect();
            }
        } else {
            if (this.checkPlanNotSelected()) {
                return;
            }

            this.showOrgSelect();
        }

    }

    /**
     * Opens a multi-select list of prepayment items. It is preloaded with the current plan's
     * prepayment rows and limited to the plan's shared organizations with fixed enable, phase and
     * status conditions. The result returns under "selectPrepay".
     */
    private void showPrepaySelect() {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("tdm_tdzzs_clearing_unit", true, 2);
        parameter.setCaption(ResManager.loadKDString("选择适用预缴项目", "TdzzsYjSharingPlanPlugin_9", systemType, new Object[0]));
        // seq is 1-based and selection indexes are 0-based, so seq 3 is compared with row index 2.
        Optional<DynamicObject> optional = this.getModel().getEntryEntity(PLANENTITY).stream().filter((s) -> {
            return this.isCurrentSelect(s.getInt("seq") - 1);
        }).findFirst();
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        if (optional.isPresent()) {
            DynamicObject planentity = optional.get();
            DynamicObjectCollection prepayEntity = planentity.getDynamicObjectCollection(PREPAYENTITY);
            Iterator<DynamicObject> iterator = prepayEntity.iterator();
            while (iterator.hasNext()) {
                DynamicObject entity = iterator.next();
                ListSelectedRow row = new ListSelectedRow();
                DynamicObject prepay = entity.getDynamicObject("prepayid");
                // Rows whose prepayment reference is empty are not preselected.
                if (prepay != null) {
                    row.setName(prepay.getString("name"));
                    row.setNumber(prepay.getString("number"));
                    row.setPrimaryKeyValue(prepay.get("id"));
                    listSelectedRowCollection.add(row);
                }
            }
        }

        parameter.setListSelectedRowCollection(listSelectedRowCollection);
        // The organization list comes from the current plan's shared-organization rows, so
        // prepayment items can only be picked after organizations have been added.
        DynamicObjectCollection orgEntitys = this.getModel().getEntryEntity(ORGENTITY);
        List<Long> orgids = (List) orgEntitys.stream().map((e) -> {
            return e.getDynamicObject("orgid").getLong("id");
        }).collect(Collectors.toList());
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        filters.add(new QFilter("org", "in", orgids));
        filters.add(new QFilter("enable", "in", "1"));
        filters.add(new QFilter("phase.number", "in", "LVAT-sblx-01"));
        filters.add(new QFilter("status", "=", "C"));
        parameter.setCloseCallBack(new CloseCallBack(this, "selectPrepay"));
        parameter.setCustomParam("source", "sharingplan");
        this.getView().showForm(parameter);
    }

    /**
     * Opens a multi-select list of rules, preselecting the current plan's rule ids and limited to
     * enabled public rules of the header organization. The result returns under "selectRule".
     */
    private void showRuleSelect() {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("tcret_lvat_rule", true, 2);
        parameter.setCaption(ResManager.loadKDString("规则设置", "TdzzsYjSharingPlanPlugin_10", systemType, new Object[0]));
        Optional<DynamicObject> optional = this.getModel().getEntryEntity(PLANENTITY).stream().filter((s) -> {
            return this.isCurrentSelect(s.getInt("seq") - 1);
        }).findFirst();
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        if (optional.isPresent()) {
            DynamicObject planentity = optional.get();
            DynamicObjectCollection ruleEntity = planentity.getDynamicObjectCollection(RULEENTITY);
            Iterator<DynamicObject> iterator = ruleEntity.iterator();

            while (iterator.hasNext()) {
                DynamicObject entity = iterator.next();
                ListSelectedRow row = new ListSelectedRow();
                row.setPrimaryKeyValue(entity.get("ruleid"));
                listSelectedRowCollection.add(row);
            }
        }

        parameter.setListSelectedRowCollection(listSelectedRowCollection);
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        // When no header organization is set, the list is filtered on organization 0L.
        filters.add(new QFilter("org", "=", org == null ? 0L : org.getLong("id")));
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("ruletype", "=", "public"));
        parameter.setCustomParam("ruletype", "public");
        parameter.setCloseCallBack(new CloseCallBack(this, "selectRule"));
        this.getView().showForm(parameter);
    }

    /**
     * Opens a multi-select list of property subtype items whose candidates are derived from the
     * current plan's organizations and prepayment items. The result returns under "selectFclxzm".
     */
    private void showFclxzmSelect() {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("tcret_tdzzs_fclxzm", true, 2);
        parameter.setCaption(ResManager.loadKDString("选择房产类型子目", "TdzzsYjSharingPlanPlugin_11", systemType, new Object[0]));
        Optional<DynamicObject> optional = this.getModel().getEntryEntity(PLANENTITY).stream().filter((s) -> {
            return this.isCurrentSelect(s.getInt("seq") - 1);
        }).findFirst();
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        if (optional.isPresent()) {
            DynamicObject planentity = optional.get();
            DynamicObjectCollection fclxzmEntity = planentity.getDynamicObjectCollection(FCLXZMENTITY);
            Iterator<DynamicObject> iterator = fclxzmEntity.iterator();

            while (iterator.hasNext()) {
                DynamicObject entity = iterator.next();
                ListSelectedRow row = new ListSelectedRow();
                DynamicObject fclxzm = entity.getDynamicObject("fclxzmid");
                if (fclxzm != null) {
                    row.setName(fclxzm.getString("name"));
                    row.setNumber(fclxzm.getString("number"));
                    row.setPrimaryKeyValue(fclxzm.get("id"));
                    listSelectedRowCollection.add(row);
                }
            }
        }

        parameter.setListSelectedRowCollection(listSelectedRowCollection);
        DynamicObjectCollection orgEntitys = this.getModel().getEntryEntity(ORGENTITY);
        DynamicObjectCollection prepayEntitys = this.getModel().getEntryEntity(PREPAYENTITY);
        List<Long> orgids = (List) orgEntitys.stream().map((e) -> {
            return e.getDynamicObject("orgid").getLong("id");
        }).collect(Collectors.toList());
        // Takes the tax project number of each selected prepayment item, so only units of those
        // tax projects contribute subtypes.
        List<String> numbers = (List) prepayEntitys.stream().map((e) -> {
            return e.getDynamicObject("prepayid").getString("taxproject.number");
        }).collect(Collectors.toList());
        // Queries units that belong to one of the plan's organizations and to one of those tax
        // project numbers.
        QFilter[] qFilters = new QFilter[]{new QFilter("org", "in", orgids), new QFilter("taxproject.number", "in", numbers)};
        DynamicObject[] dynamicObjects = TdzzsSharingPlanServiceHelper.queryUnits(qFilters);
        List<Long> subBuildingTypeIds = new ArrayList();

        // Collects the subtype id of every prepayment info row of every matched unit; rows without
        // a subtype are skipped, and the same id may appear more than once.
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection prepaymentinfo = dynamicObject.getDynamicObjectCollection("prepaymentinfo");
            List<Long> subBuildingTypeId = (List) prepaymentinfo.stream().filter((p) -> {
                return p.getDynamicObject("subbuildingtype") != null;
            }).map((p) -> {
                return p.getDynamicObject("subbuildingtype").getLong("id");
            }).collect(Collectors.toList());
            subBuildingTypeIds.addAll(subBuildingTypeId);
        }

        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        // Only the collected subtype ids are offered; the list is shown through the list F7 form
        // with the same "source" custom parameter as the prepayment picker.
        filters.add(new QFilter("id", "in", subBuildingTypeIds));
        parameter.setCloseCallBack(new CloseCallBack(this, "selectFclxzm"));
        parameter.setFormId("bos_listf7");
        parameter.setCustomParam("source", "sharingplan");
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        ListSelectedRowCollection data;
        if ("selectorg".equals(evt.getActionId())) {
            data = (ListSelectedRowCollection) evt.getReturnData();
            if (data != null) {
                this.updateEntity(data, ORGENTITY, "orgid", null, "yjrule");
            }
        } else if ("selectPrepay".equals(evt.getActionId())) {
            data = (ListSelectedRowCollection) evt.getReturnData();
            if (data != null) {
                this.updateEntity(data, PREPAYENTITY, "prepayid", null, "yjrule");
            }
        } else if ("selectFclxzm".equals(evt.getActionId())) {
            data = (ListSelectedRowCollection) evt.getReturnData();
            if (data != null) {
                this.updateEntity(data, FCLXZMENTITY, "fclxzmid", null, "yjrule");
            }
        } else if ("selectRule".equals(evt.getActionId())) {
            data = (ListSelectedRowCollection) evt.getReturnData();
            if (data != null) {
                // Rule rows also get "yjrule" written into their "type" field, which is the value
                // refreshRuleList and setFilter match on. The rule list is then refiltered to show
                // the new set.
                this.updateEntity(data, RULEENTITY, "ruleid", "type", "yjrule");
                this.refreshRuleList("yjrule");
            }
        }

    }

    /**
     * Replaces the given child entry of the first selected plan with one row per returned item.
     * For example, if the entry held C and the picker returns A and B, C is deleted and new rows 0
     * and 1 get A and B. When field2 is given, each row also gets the type value.
     */
    private void updateEntity(ListSelectedRowCollection data, String entity, String field1, String field2, String type) {
        EntryGrid planentity = this.getControl(PLANENTITY);
        int[] selectRows = planentity.getSelectRows();
        // Needs a selected plan card; the pickers that lead here are opened only after
        // checkPlanNotSelected has passed.
        int planIndex = selectRows[0];
        this.getModel().setEntryCurrentRowIndex(PLANENTITY, planIndex);
        // The delete and the row writes are bracketed by beginInit and endInit as one
        // initialization batch, and the view of the entry is then updated explicitly.
        this.getModel().beginInit();
        this.getModel().deleteEntryData(entity);

        for (ListSelectedRow selectedRow : data) {
            int index = this.getModel().createNewEntryRow(entity);
            // The last argument is the parent plan row, so values go into the child entry of that
            // plan and not of some other row.
            this.getModel().setValue(field1, selectedRow.getPrimaryKeyValue(), index, planIndex);
            if (field2 != null) {
                this.getModel().setValue(field2, type, index, planIndex);
            }
        }

        this.getModel().endInit();
        this.getView().updateView(entity);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("orgDeleteConform".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                EntryGrid entrye = this.getControl(ORGENTITY);
                int[] selectRows = entrye.getSelectRows();
                // The cascade is worked out from the first selected organization row's id.
                long deleteOrgid = this.getModel().getEntryRowEntity(ORGENTITY, selectRows[0]).getDynamicObject("orgid").getLong("id");
                DynamicObjectCollection prepayentity = this.getModel().getEntryEntity(PREPAYENTITY);
                DynamicObjectCollection fclxzmentity = this.getModel().getEntryEntity(FCLXZMENTITY);
                // Finds prepayment rows whose item belongs to the removed organization and turns
                // their 1-based seq into 0-based row indexes, e.g. seq 2 becomes index 1.
                int[] prepayrows = prepayentity.stream().filter((e) -> {
                    return e.getDynamicObject("prepayid").getLong("org.id") == deleteOrgid;
                }).map((e) -> {
                    return e.getInt("seq");
                }).mapToInt((i) -> {
                    return i - 1;
                }).toArray();
                List<Long> prepayids = (List) prepayentity.stream().filter((e) -> {
                    return e.getDynamicObject("prepayid").getLong("org.id") == deleteOrgid;
                }).map((e) -> {
                    return e.getDynamicObject("prepayid").getLong("id");
                }).collect(Collectors.toList());
                // Looks up the units of those prepayment items and reads the subtype id of their
                // prepayment info, which marks the subtype rows to remove.
                DynamicObjectCollection units = TdzzsSharingPlanServiceHelper.queryUnitsByIds(prepayids);
                List<Long> fclxzmids = (List) units.stream().map((e) -> {
                    return e.getLong("prepaymentinfo.subbuildingtype");
                }).collect(Collectors.toList());
                int[] fclxzmrows = fclxzmentity.stream().filter((e) -> {
                    return fclxzmids.contains(e.getDynamicObject("fclxzmid").getLong("id"));
                }).map((e) -> {
                    return e.getInt("seq");
                }).mapToInt((i) -> {
                    return i - 1;
                }).toArray();
                // All row indexes were worked out before any deletion, and each array refers only
                // to its own entry, so deleting in this order does not shift the others.
                this.getModel().deleteEntryRows(FCLXZMENTITY, fclxzmrows);
                this.getModel().deleteEntryRows(PREPAYENTITY, prepayrows);
                this.getModel().deleteEntryRows(ORGENTITY, selectRows);
                this.updateAddLableName();
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                return;
            }
        }
        if ("prepayDeleteConform".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                EntryGrid entrye = this.getControl(PREPAYENTITY);
                int[] selectRows = entrye.getSelectRows();
                long deletePrepayid = this.getModel().getEntryRowEntity(PREPAYENTITY, selectRows[0]).getDynamicObject("prepayid").getLong("id");
                DynamicObjectCollection fclxzmentity = this.getModel().getEntryEntity(FCLXZMENTITY);
                // The subtype rows to remove are those linked through the one removed prepayment
                // item, found the same way as in the organization cascade.
                DynamicObjectCollection units = TdzzsSharingPlanServiceHelper.queryUnitsByIds(Collections.singletonList(deletePrepayid));
                List<Long> fclxzmids = (List) units.stream().map((e) -> {
                    return e.getLong("prepaymentinfo.subbuildingtype");
                }).collect(Collectors.toList());
                int[] fclxzmrows = fclxzmentity.stream().filter((e) -> {
                    return fclxzmids.contains(e.getDynamicObject("fclxzmid").getLong("id"));
                }).map((e) -> {
                    return e.getInt("seq");
                }).mapToInt((i) -> {
                    return i - 1;
                }).toArray();
                this.getModel().deleteEntryRows(FCLXZMENTITY, fclxzmrows);
                this.getModel().deleteEntryRows(PREPAYENTITY, selectRows);
                this.updateAddLableName();
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                return;
            }
        }
        if ("fclxzmDeleteConform".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                EntryGrid entrye = this.getControl(FCLXZMENTITY);
                // A subtype row has nothing depending on it, so only the selected rows are
                // removed.
                this.getModel().deleteEntryRows(FCLXZMENTITY, entrye.getSelectRows());
                this.updateAddLableName();
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                return;
            }
        }
        // The close item's id is compared without regard to case; only Yes closes the view, and
        // answering No leaves the form open for editing.
        if (StringUtil.equalsIgnoreCase(callBackId, ITEM_CLOSE)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().close();
            }
        }
    }

    /**
     * Opens a multi-select organization list preloaded with the current plan's shared
     * organizations. Candidates must be subordinates of the header organization and also tax main
     * organizations. The result returns under "selectorg".
     */
    private void showOrgSelect() {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_org", true, 2);
        parameter.setCaption(ResManager.loadKDString("选择被共享组织", "TdzzsYjSharingPlanPlugin_12", systemType, new Object[0]));
        Optional<DynamicObject> optional = this.getModel().getEntryEntity(PLANENTITY).stream().filter((s) -> {
            return this.isCurrentSelect(s.getInt("seq") - 1);
        }).findFirst();
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        if (optional.isPresent()) {
            DynamicObject planentity = optional.get();
            DynamicObjectCollection orgEntity = planentity.getDynamicObjectCollection(ORGENTITY);
            Iterator<DynamicObject> iterator = orgEntity.iterator();

            while (iterator.hasNext()) {
                DynamicObject entity = iterator.next();
                ListSelectedRow row = new ListSelectedRow();
                DynamicObject org = entity.getDynamicObject("orgid");
                if (org != null) {
                    row.setName(org.getString("name"));
                    row.setNumber(org.getString("number"));
                    row.setPrimaryKeyValue(org.get("id"));
                    listSelectedRowCollection.add(row);
                }
            }
        }

        parameter.setListSelectedRowCollection(listSelectedRowCollection);
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        // Without a header organization there is nothing to derive subordinates from, so an error
        // is shown and no picker opens.
        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选中核算组织。", "TdzzsYjSharingPlanPlugin_13", systemType, new Object[0]));
        } else {
            List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
            List<Long> orgList = new ArrayList();
            orgList.add(org.getLong("id"));
            List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(10L, orgList, true);
            filters.add(new QFilter("id", "in", subOrgIds.toArray()));
            // This second condition on id is combined with the subordinate filter, so only
            // organizations in both lists are offered.
            filters.add(new QFilter("id", "in", (TaxcMainDataServiceHelper.queryTaxcMainOrgIds()).getData()));
            parameter.setCloseCallBack(new CloseCallBack(this, "selectorg"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Tells whether the given 0-based plan row is the selected card. With one selected row 2, only
     * row 2 matches. With no selection, allMatch returns true for every row, so findFirst in the
     * pickers takes the first plan.
     */
    private boolean isCurrentSelect(int row) {
        EntryGrid planentity = this.getControl(PLANENTITY);
        int[] rows = planentity.getSelectRows();
        return Arrays.stream(rows).allMatch((s) -> {
            return s == row;
        });
    }

    /**
     * Returns true and shows an error when no plan card is selected; callers stop in that case.
     */
    private boolean checkPlanNotSelected() {
        EntryGrid planentity = this.getControl(PLANENTITY);
        int[] selectedRows = planentity.getSelectRows();
        if (selectedRows != null && selectedRows.length != 0) {
            return false;
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("没有共享方案被选中，请先添加共享方案。", "TdzzsYjSharingPlanPlugin_14", systemType, new Object[0]));
            return true;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        this.resetPlanName(0);
        DynamicObjectCollection entity = this.getModel().getEntryEntity(RULEENTITY);
        this.setFilter(entity, "yjrule");
    }

    @Override
    public void afterBindData(EventObject e) {
        CardEntry planentity = this.getControl(PLANENTITY);
        planentity.selectCard(0);
        planentity.selectRowsChanged(Collections.singletonList(0), null);
        this.updateAddLableName();
        this.setVisible();
    }

    /**
     * For each child entry of the current plan, shows the "add" label when the entry is empty and
     * the "more" label otherwise, never both.
     */
    private void updateAddLableName() {
        DynamicObjectCollection orgEntity = this.getModel().getEntryEntity(ORGENTITY);
        if (null == orgEntity || orgEntity.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"label_moreorg"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"label_addorg"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"label_moreorg"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"label_addorg"});
        }

        DynamicObjectCollection prepayEntity = this.getModel().getEntryEntity(PREPAYENTITY);
        if (null == prepayEntity || prepayEntity.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"label_moreprepay"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"label_addprepay"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"label_moreprepay"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"label_addprepay"});
        }

        DynamicObjectCollection fclxzmEntity = this.getModel().getEntryEntity(FCLXZMENTITY);
        // Same rule as the two blocks above, written with one flag.
        Boolean isnull = null == fclxzmEntity || fclxzmEntity.isEmpty();
        this.getView().setVisible(!isnull, new String[]{"label_morefclxzm"});
        this.getView().setVisible(isnull, new String[]{"label_addfclxzm"});
    }

    /**
     * Shows the plan cards and data panel when at least one plan exists, and the no-data panels
     * otherwise.
     */
    private void setVisible() {
        int row = this.getModel().getEntryRowCount(PLANENTITY);
        if (row > 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexnodata", "planflex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexdata", PLANENTITY});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexnodata", "planflex"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexdata", PLANENTITY});
        }

    }

    /**
     * Copies the name of plan row startRowIndex into the header field, or an empty string when
     * that row does not exist; -1 is treated as 0.
     */
    private void resetPlanName(Integer startRowIndex) {
        if (-1 == startRowIndex) {
            startRowIndex = 0;
        }

        // Reads the one-row range from startRowIndex to startRowIndex + 1, e.g. row 1 only for
        // index 1.
        DynamicObject[] planentities = this.getModel().getEntryEntity(PLANENTITY, startRowIndex, startRowIndex + 1);
        if (planentities != null && planentities.length > 0) {
            this.getModel().setValue("planname", planentities[0].getString("name"));
        } else {
            this.getModel().setValue("planname", "");
        }

    }

    /**
     * Sets the list control named type + "list" to show only rules whose entry row's "type" equals
     * type. An empty or null entry gives an empty id list.
     */
    private void setFilter(DynamicObjectCollection entity, String type) {
        BillList list = this.getControl(type + "list");
        ListFilterParameter filterParameter = new ListFilterParameter();
        List<Long> ids = new ArrayList();
        if (entity != null) {
            Iterator iterator = entity.iterator();

            while (iterator.hasNext()) {
                DynamicObject object = (DynamicObject) iterator.next();
                if (type.equals(object.getString("type"))) {
                    ids.add(object.getLong("ruleid"));
                }
            }
        }

        QFilter idsFilter = new QFilter("id", "in", ids);
        filterParameter.setFilter(idsFilter);
        list.setFilterParameter(filterParameter);
    }

    /**
     * Refilters the rule list only when a plan is selected and the rule tab becomes active, so the
     * list shows the selected plan's rules.
     */
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        EntryGrid planentity = this.getControl(PLANENTITY);
        int[] rows = planentity.getSelectRows();
        if (rows != null && rows.length != 0) {
            if (tabKey.equals("yjruletab")) {
                this.refreshRuleList("yjrule");
            }

        }
    }

    /**
     * The framework's own unsaved-data check is switched off; unsaved changes are checked instead
     * in beforeItemClick for the close item.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        e.setCheckDataChange(false);
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (StringUtil.equalsIgnoreCase(evt.getItemKey(), ITEM_CLOSE)) {
            String resultMsg = this.checkChangeData();
            if (StringUtil.isNotBlank(resultMsg)) {
                evt.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ITEM_CLOSE, this);
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "TdzzsYjSharingPlanPlugin_15", systemType, new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "TdzzsYjSharingPlanPlugin_16", systemType, new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.YesNo;
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "TdzzsYjSharingPlanPlugin_17", systemType, new Object[0]);
                this.getView().showConfirm(msg, resultMsg, options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
            }
        }
    }

    /**
     * Builds a text of unsaved differences, one line per plan. An unsaved plan gives a "not yet
     * saved" line, and a stored plan lists which of its name, organizations, prepayment items,
     * subtypes and rules differ. It returns an empty string when there are no plans or no
     * differences.
     */
    private String checkChangeData() {
        DynamicObjectCollection planCollection = this.getModel().getEntryEntity(PLANENTITY);
        if (planCollection.isEmpty()) {
            return "";
        }
        StringBuilder msg = new StringBuilder();

        for (DynamicObject newPlan : planCollection) {
            StringBuilder words = new StringBuilder();
            String newName = newPlan.getString("name");
            // Loads the stored plan by the row's id; a row not yet saved has no stored plan and is
            // reported as new.
            DynamicObject oldPlan = TdzzsSharingPlanServiceHelper.queryPlanById(newPlan.getLong("id"));
            if (ObjectUtils.isEmpty(oldPlan)) {
                String name = String.format(ResManager.loadKDString("共享方案（%s）为新增方案还未保存！", "TdzzsYjSharingPlanPlugin_18", systemType, new Object[0]), newName);
                if (StringUtil.isBlank(msg)) {
                    msg.append(name);
                } else {
                    msg.append(SEPARATOR).append(name);
                }
            } else {
                // Stored ids are read from the "_id" fields of the stored rows, and current ids
                // from the referenced objects' id as strings, so both lists hold strings.
                List<String> ruleEntityList = oldPlan.getDynamicObjectCollection(RULEENTITY).stream().map((o) -> o.getString("ruleid")).collect(Collectors.toList());
                List<String> orgEntityList = oldPlan.getDynamicObjectCollection(ORGENTITY).stream().map((o) -> o.getString("orgid_id")).collect(Collectors.toList());
                List<String> prepayEntityList = oldPlan.getDynamicObjectCollection(PREPAYENTITY).stream().map((o) -> o.getString("prepayid_id")).collect(Collectors.toList());
                List<String> fclxzmEntityList = oldPlan.getDynamicObjectCollection(FCLXZMENTITY).stream().map((o) -> o.getString("fclxzmid_id")).collect(Collectors.toList());
                String oldName = oldPlan.getString("name");

                List<String> ruleList = new ArrayList();
                List<String> orgList = new ArrayList();
                List<String> prepayList = new ArrayList();
                List<String> fclxzmList = new ArrayList();

                DynamicObjectCollection ruleCol = newPlan.getDynamicObjectCollection(RULEENTITY);
                ruleCol.stream().forEach(ruleRow -> {
                    ruleList.add(ruleRow.getString("ruleid"));
                });

                DynamicObjectCollection orgCol = newPlan.getDynamicObjectCollection(ORGENTITY);
                orgCol.stream().forEach(orgRow -> {
                    orgList.add(orgRow.getDynamicObject("orgid").getString("id"));
                });

                DynamicObjectCollection prepayCol = newPlan.getDynamicObjectCollection(PREPAYENTITY);
                prepayCol.stream().forEach(prepayRow -> {
                    prepayList.add(prepayRow.getDynamicObject("prepayid").getString("id"));
                });

                DynamicObjectCollection fclxzmCol = newPlan.getDynamicObjectCollection(FCLXZMENTITY);
                fclxzmCol.stream().forEach(fclxzmRow -> {
                    fclxzmList.add(fclxzmRow.getDynamicObject("fclxzmid").getString("id"));
                });
                if (!newName.equals(oldName)) {
                    String name = ResManager.loadKDString("方案名称", "TdzzsYjSharingPlanPlugin_19", systemType, new Object[0]);
                    words.append(name).append(",");
                }
                // isEqualCollection ignores order but counts duplicates, so [1, 2] equals [2, 1]
                // while [1, 1] differs from [1].
                if (!CollectionUtils.isEqualCollection(orgList, orgEntityList)) {
                    String name = ResManager.loadKDString("被共享范围", "TdzzsYjSharingPlanPlugin_20", systemType, new Object[0]);
                    words.append(name).append(",");
                }
                if (!CollectionUtils.isEqualCollection(prepayList, prepayEntityList)) {
                    String name = ResManager.loadKDString("适用预缴项目", "TdzzsYjSharingPlanPlugin_21", systemType, new Object[0]);
                    words.append(name).append(",");
                }
                if (!CollectionUtils.isEqualCollection(fclxzmList, fclxzmEntityList)) {
                    String name = ResManager.loadKDString("适用房产类型子目", "TdzzsYjSharingPlanPlugin_22", systemType, new Object[0]);
                    words.append(name).append(",");
                }
                if (!CollectionUtils.isEqualCollection(ruleList, ruleEntityList)) {
                    String name = ResManager.loadKDString("共享规则卡片", "TdzzsYjSharingPlanPlugin_23", systemType, new Object[0]);
                    words.append(name).append(",");
                }
                // Each changed part adds its label followed by a comma, so two changes give "X,Y,"
                // and the last comma is removed before the line is added after the plan header.
                String name = String.format(ResManager.loadKDString("共享方案（%s）变更字段：", "TdzzsYjSharingPlanPlugin_24", systemType, new Object[0]), newName);
                if (StringUtil.isNotBlank(words)) {
                    words.deleteCharAt(words.lastIndexOf(","));
                    if (StringUtil.isBlank(msg)) {
                        msg.append(name).append(words);
                    } else {
                        msg.append(SEPARATOR).append(name).append(words);
                    }
                }

            }
        }

        return msg.toString();
    }

    /**
     * Sets the list control named type + "list" to the enabled rules whose ids are in the current
     * plan's rule rows of that type, and reloads it right away.
     */
    private void refreshRuleList(String type) {
        BillList list = this.getControl(type + "list");
        ListFilterParameter filterParameter = new ListFilterParameter();
        List<Long> ids = new ArrayList();
        DynamicObjectCollection entity = this.getModel().getEntryEntity(RULEENTITY);
        if (entity != null) {
            Iterator iterator = entity.iterator();
            while (iterator.hasNext()) {
                DynamicObject object = (DynamicObject) iterator.next();
                if (type.equals(object.getString("type"))) {
                    ids.add(object.getLong("ruleid"));
                }
            }
        }

        QFilter idsFilter = new QFilter("id", "in", ids);
        // Unlike setFilter, it also requires the rule to be enabled, so disabled rules drop out of
        // the list even when a plan still references them.
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        filterParameter.setFilter(idsFilter.and(enableFilter));
        list.setFilterParameter(filterParameter);
        list.refreshData();
    }


    /**
     * Builds the parameters to open a rule in a new main tab. The rule type is passed as a custom
     * parameter, and "private" rules open in tcret_lvat_rule while every other type opens in
     * tcret_lvat_rule_inf.
     */
    private BaseShowParameter setParms(String ruletype) {
        BaseShowParameter param = new BaseShowParameter();
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("ruletype", ruletype);
        param.setFormId("private".equals(ruletype) ? "tcret_lvat_rule" : "tcret_lvat_rule_inf");
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return param;
    }

}
