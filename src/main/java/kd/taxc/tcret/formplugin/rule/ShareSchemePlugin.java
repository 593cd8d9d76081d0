/*
 * Drives a bill form for the sharing schemes of one tax organization. Each card row of planentity
 * is a scheme, and the org, lease and rule entries below it are that card's child rows, bound to
 * whichever card is selected. Choosing the organization looks up its record in
 * tcret_edit_sharingscheme and reloads the form in edit or add-new status through showBill and a
 * refresh operation. Child rows are filled from modal pickers whose results return in
 * closedCallBack by action id, and entry deletions go through a confirm dialog answered in
 * confirmCallBack. Save checks every card, and the close button compares each card with its stored
 * tcret_sharingscheme record before letting the user leave.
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
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 共享方案插件
 */
public class ShareSchemePlugin extends AbstractBillPlugIn implements SelectRowsEventListener, TabSelectListener {

    private static final String TABAP = "tabap";
    private static final String CURRENT_TAB = "current_tab";
    private static final String ORG = "org";
    private static final String ITEM_CLOSE = "bar_close";
    /**
     * Passed as the resource project to every ResManager.loadKDString call in this class, so all
     * localized messages are looked up under the same key space.
     */
    private static final String systemType = "taxc-tcret";
    /**
     * Joins the per-scheme lines built in checkChangeData, so a warning that covers several
     * schemes shows one scheme per line.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    /**
     * planentity is the card entry of schemes; ruleentity, orgentity and leaseentity are read as
     * child collections of a scheme row, and model calls on them act on the scheme row that is
     * current.
     */
    private static final String PLANENTITY = "planentity";
    private static final String RULEENTITY = "ruleentity";
    private static final String ORGENTITY = "orgentity";
    private static final String LEASEENTITY = "leaseentity";


    /**
     * Registers this plugin for card selection changes on planentity and tab switches on tabap, so
     * selectRowsChange and tabSelected receive those events.
     */
    @Override
    public void initialize() {
        CardEntry planentity = this.getControl("planentity");
        planentity.addSelectRowsListener(this);

        Tab tab = this.getView().getControl(TABAP);
        tab.addTabSelectListener(this);
    }

    /**
     * The org and lease pickers each have four clickable controls (flex, vector, add label, more
     * label), and all of them reach the same handler in click; tbmain is hooked so beforeItemClick
     * can intercept bar_close.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("flex_addorg", "vector_addorg", "label_addorg", "label_moreorg", "labelcreate", "flex_addlease", "vector_addlease", "label_addlease", "label_morelease");
        this.addItemClickListeners(new String[]{"advcontoolbarap1"});
        Toolbar toolbarMain = this.getControl("tbmain");
        toolbarMain.addItemClickListener(this);
    }


    /**
     * Fills the organization and then, on the first open only, reloads the form onto that
     * organization's existing scheme or a new one. showBill merges the "initialized" flag into the
     * show parameters, so a later run of this method after that refresh skips the lookup and does
     * not refresh again.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //把选中的纳税组织携带进来
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        this.getModel().setValue(ORG, this.getOrgid(customParams));
        //未传入纳税组织时取默认组织
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        // Falls back to the user's default organization from PermissionUtils whenever the passed
        // value left the org field empty.
        if (org == null) {
            Long orgid = PermissionUtils.getDefaultOrgId();
            this.getModel().setValue(ORG, orgid);
        }
        //1、无现有方案，直接新增，跳转通用信息出现新增通用信息界面；二、有现有方案，跳转至通用信息已有共享方案的界面
        org = (DynamicObject) this.getModel().getValue(ORG);
        if (org != null) {
            //初始化运行一次即可
            if (!customParams.containsKey("initialized")) {
                // The id is carried as a string in the custom params and parsed to long only for
                // the query filter; a non-numeric id would make Long.parseLong throw.
                String orgId = org.getString("id");
                Map<String, Object> custom = new HashMap<>();
                custom.put("orgid", orgId);
                custom.put("initialized", true);
                QFilter filter = new QFilter("org", "=", Long.parseLong(orgId));
                // Only the id column is read; a hit reopens that record in edit status, a miss
                // opens a blank bill in add-new status.
                DynamicObject plan = QueryServiceHelper.queryOne("tcret_edit_sharingscheme", "id", new QFilter[]{filter});
                if (plan != null) {
                    this.showBill(plan.getLong("id"), custom);
                } else {
                    //无现有方案，直接新增，跳转通用信息出现新增通用信息界面
                    this.showBill(null, custom);
                }
            }
        }
    }

    /**
     * Returns the raw orgid custom parameter in whatever type it was passed, or an empty string
     * when absent, so the result is never null; for example {orgid=100} gives 100 and an empty map
     * gives "".
     */
    public Object getOrgid(Map<String, Object> customParams) {
        Object orgId = customParams.get("orgid");
        if (orgId != null) {
            return orgId;
        }
        return "";
    }

    /**
     * Handles three operation sources: Save is validated card by card, Refresh raises a page-cache
     * flag, and DeleteEntry for orgs or leases is cancelled and turned into a confirmation prompt.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            DynamicObject org = (DynamicObject) getModel().getValue(ORG);
            // Save is refused outright when TaxcMainDataServiceHelper reports that the header
            // organization is not a usable tax main organization; no scheme is checked in that
            // case.
            if (org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "ShareSchemePlugin_0", systemType, new Object[0]));
                args.setCancel(true);
                return;
            }

            // Each card is made the current row before reading its child counts, because
            // getEntryRowCount and getEntryEntity on the child entries only see the current
            // scheme. With two cards, row 0 is checked first, then row 1.
            DynamicObjectCollection planentity = this.getModel().getEntryEntity(PLANENTITY);
            // Holds the names already seen; the first repeat cancels the save. Names "A", "B", "A"
            // pass rows 0 and 1 and fail on row 2, reporting "A".
            Set<String> planMap = new HashSet<>(planentity.size());
            for (int row = 0, len = planentity.size(); row < len; ++row) {
                this.getModel().setEntryCurrentRowIndex(PLANENTITY, row);
                int orgCount = this.getModel().getEntryRowCount(ORGENTITY);
                int leaseCount = this.getModel().getEntryRowCount(LEASEENTITY);

                String planName = planentity.get(row).getString("name");
                if (planMap.contains(planName)) {
                    String errMsg = String.format(ResManager.loadKDString("方案名称（%s）重复，请设置不同的方案名称。", "ShareSchemePlugin_1", systemType, new Object[0]), new Object[]{planName});
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
                planMap.add(planName);

                // The checks run in a fixed order per card (duplicate name, no shared org, no
                // lease, no rule), and the first failing check shows one notification and stops
                // the whole save.
                if (orgCount == 0) {
                    String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，被共享组织为空，请至少选择一个被共享组织。", "ShareSchemePlugin_2", systemType, new Object[0]), new Object[]{planName});
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
                if (leaseCount == 0) {
                    String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，适用租赁项目为空，请至少选择一个适用租赁项目。", "ShareSchemePlugin_3", systemType, new Object[0]), new Object[]{planName});
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
                DynamicObjectCollection ruleentity = this.getModel().getEntryEntity(RULEENTITY);
                if (ruleentity.size() == 0) {
                    String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，共享规则为空，请至少选择一条共享规则。", "ShareSchemePlugin_4", systemType, new Object[0]), new Object[]{planName});
                    this.getView().showErrorNotification(errMsg);
                    args.setCancel(true);
                    return;
                }
            }
            // The loop leaves the last card as the current row, so the current row is reset to the
            // first selected card so the saved child data and the screen stay tied to the card the
            // user is viewing.
            EntryGrid planentitys = this.getControl(PLANENTITY);
            int[] selectRows = planentitys.getSelectRows();
            if (selectRows.length > 0) {
                int planIndex = selectRows[0];
                this.getModel().setEntryCurrentRowIndex(PLANENTITY, planIndex);
            }
        } else if (args.getSource() instanceof Refresh) {
            // The flag stays "true" until afterDoOperation clears it, and propertyChanged reads it
            // to keep the reload from writing planname back into a card name.
            this.getPageCache().put("refresh", "true");
        } else if (args.getSource() instanceof DeleteEntry) {
            // The standard row removal is cancelled; the rows are only removed in confirmCallBack
            // under "orgDeleteConform" after the user answers Yes. The prompt names the first
            // selected org and the current planname.
            DeleteEntry deleteEntry = (DeleteEntry)args.getSource();
            if ("deleteorg".equals(deleteEntry.getOperateKey())) {
                args.setCancel(true);
                EntryGrid entrye = getControl(ORGENTITY);
                int[] selectRows = entrye.getSelectRows();
                String orgName = getModel().getEntryRowEntity(ORGENTITY, entrye.getSelectRows()[0]).getString("orgid.name");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgDeleteConform", this);
                Map<Integer, String> btnNameMaps = new HashMap();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "ShareSchemePlugin_5", systemType, new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "ShareSchemePlugin_6", systemType, new Object[0]));
                String msg = String.format(ResManager.loadKDString("是否将“%1$s”及其对应的租赁项目从“%2$s”规则中剔除？", "ShareSchemePlugin_7", systemType, new Object[0]), orgName, getModel().getValue("planname"));
                getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            }

            // Same pattern for leases: cancelled here, removed in confirmCallBack under
            // "leaseDeleteConform", with the first selected lease number in the prompt.
            if ("deletelease".equals(deleteEntry.getOperateKey())) {
                args.setCancel(true);
                EntryGrid entrye = (EntryGrid)getControl(LEASEENTITY);
                int[] selectRows = entrye.getSelectRows();
                String leaseNo = getModel().getEntryRowEntity(LEASEENTITY, entrye.getSelectRows()[0]).getString("leaseid.number");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("leaseDeleteConform", this);
                Map<Integer, String> btnNameMaps = new HashMap();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "ShareSchemePlugin_5", systemType, new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "ShareSchemePlugin_6", systemType, new Object[0]));
                String msg = String.format(ResManager.loadKDString("是否将“%1$s”从“%2$s”规则中剔除？", "ShareSchemePlugin_8", systemType, new Object[0]), leaseNo, getModel().getValue("planname"));
                getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            }
        }
    }

    /**
     * Runs after the operation has finished, and refreshes the panel visibility at the end
     * whatever the operation was.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Opening the rule selector needs a selected card; it is given the organization, the
        // current scheme's rule rows and the active tab, and closedCallBack handles its return
        // under "tcret_select_rule".
        if (args.getOperateKey().equals("editrule")) {
            if (this.checkPlanNotSelected()) {
                return;
            }

            Map<String, Object> custom = new HashMap();
            custom.put(ORG, this.getModel().getValue(ORG));
            custom.put(RULEENTITY, this.getModel().getEntryEntity(RULEENTITY));
            Tab tabap = this.getControl(TABAP);
            custom.put(CURRENT_TAB, tabap.getCurrentTab());
            PageShowCommon.showForm(ShowType.Modal, "tcret_select_rule", this.getView(), custom, this);
        } else if (args.getSource() instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) (args.getSource());
            // After a scheme card is removed the whole data entity is saved straight away through
            // SaveServiceHelper, so the deletion is persisted without a separate Save.
            if ("deleteplan".equals(deleteEntry.getOperateKey())) {
                DynamicObject dynamicObject = this.getModel().getDataEntity(true);
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }

        } else if (args.getOperateKey().equals("refresh")) {
            // Lowers the flag raised in beforeDoOperation once the refresh is done, so later
            // planname edits are written to the card again.
            if ("true".equals(this.getPageCache().get("refresh"))) {
                this.getPageCache().put("refresh", "false");
            }
        }
        // Keeps the empty-state panel in step with the card count, for example after deleteplan
        // removes the last card.
        setVisible();
    }

    /**
     * When a card becomes selected, the header planname is loaded from that card and the active
     * tab is selected again so its content is shown for the new card; the add/more labels are
     * updated even when no row is selected.
     */
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        List<Integer> newRows = evt.getNewRows();
        if (newRows != null && newRows.size() > 0) {
            Integer startRowIndex = (Integer) newRows.get(0);
            this.resetPlanName(startRowIndex);

            Tab tab = this.getControl(TABAP);
            tab.selectTab(tab.getCurrentTab());
        }

        this.updateAddLableName();
    }

    /**
     * Three fields matter here: a new organization reloads the whole form, an edited planname is
     * copied into the selected card, and a changed orgid only updates the add/more labels.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (ORG.equals(e.getProperty().getName())) {
            // The dirty flag is cleared before the reload so switching organization is not treated
            // as an unsaved edit.
            this.getModel().setDataChanged(false);

            Map<String, Object> custom = new HashMap();
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if (org != null) {
                String orgid = org.getString("id");
                custom.put("orgid", orgid);

                //有现有方案，跳转至通用信息已有共享方案的界面
                //无现有方案
                QFilter filter = new QFilter("org", "=", Long.parseLong(orgid));
                DynamicObject plan = QueryServiceHelper.queryOne("tcret_edit_sharingscheme", "id", new QFilter[]{filter});
                if (plan != null) {
                    this.showBill(plan.getLong("id"), custom);
                } else {
                    //新增
                    this.showBill(null, custom);
                }
            }
        } else if ("planname".equals(e.getProperty().getName())) {
            CardEntry planentity = this.getControl(PLANENTITY);
            int[] selectRows = planentity.getSelectRows();
            // Only the first selected card receives the name. The copy is skipped during a
            // refresh, because resetPlanName then sets planname while rebinding and that value
            // would overwrite a card's name.
            if (selectRows.length > 0 && !"true".equals(this.getPageCache().get("refresh"))) {
                this.getModel().setValue("name", e.getChangeSet()[0].getNewValue(), selectRows[0]);
            }

            updateAddLableName();
        } else if ("orgid".equals(e.getProperty().getName())) {
            updateAddLableName();
        }
    }

    /**
     * Reuses the form's current show parameter: merges the custom params, sets the primary key and
     * edit statuses or add-new statuses, then invokes the refresh operation, which also passes
     * through beforeDoOperation and raises the "refresh" flag.
     */
    private void showBill(Object pkId, Map<String, Object> customParams) {
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        billShowParameter.getCustomParams().putAll(customParams);
        if (pkId != null) {
            billShowParameter.setPkId(pkId);
            // The id is also written into the model so the refresh loads the chosen record.
            this.getModel().setValue("id", pkId);
            billShowParameter.setBillStatus(BillOperationStatus.EDIT);
            billShowParameter.setStatus(OperationStatus.EDIT);
        } else {
            billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
            billShowParameter.setStatus(OperationStatus.ADDNEW);
        }

        this.getView().invokeOperation("refresh");
    }


    /**
     * A newly added scheme card is selected and the selection event is raised by hand, so the
     * header name and child areas switch to the new card; only the first added row is used.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        if (e.getEntryProp().getName().equals(PLANENTITY)) {
            CardEntry planentity = this.getControl(PLANENTITY);
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if ((rowDataEntities != null) && (rowDataEntities.length > 0)) {
                int rowIndex = rowDataEntities[0].getRowIndex();
                planentity.selectCard(rowIndex);
                planentity.selectRowsChanged(Collections.singletonList(rowIndex), null);
            }
        }
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if (e.getEntryProp().getName().equals(PLANENTITY)) {
            // Shows the name of the card before the deleted one: deleting index 2 loads index 1,
            // and deleting index 0 gives -1, which resetPlanName maps to 0. The rule list is then
            // reloaded for whatever is now current.
            this.resetPlanName(e.getRowIndexs()[0] - 1);

            this.refreshRuleList("fcczzj");

            this.updateAddLableName();
        }
    }

    /**
     * Since && binds tighter than ||, each condition pairs one control type with one key. Org and
     * lease pickers need a selected card; labelcreate simply clicks button_addplan.
     */
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        //选择被共享组织
        if (source instanceof Vector && "vector_addorg".equals(((Vector) source).getKey())
                || source instanceof Label && "label_addorg".equals((((Label) source).getKey()))
                || source instanceof Label && "label_moreorg".equals((((Label) source).getKey()))
                || source instanceof Container && "flex_addorg".equals(((Container) source).getKey())) {
            if (this.checkPlanNotSelected()) {
                return;
            }

            this.showOrgSelect();
        } else if (source instanceof Label && "labelcreate".equals((((Label) source).getKey()))) {
            Button button = this.getControl("button_addplan");
            button.click();
        } else if (source instanceof Vector && "vector_addlease".equals(((Vector) source).getKey())
                || source instanceof Label && "label_addlease".equals((((Label) source).getKey()))
                || source instanceof Label && "label_morelease".equals((((Label) source).getKey()))
                || source instanceof Container && "flex_addlease".equals(((Container) source).getKey())) {
            if (this.checkPlanNotSelected()) {
                return;
            }

            this.showLeaseSelect();
        }

    }

    /**
     * Opens tdm_house_rental_info as a multi-select list with the selected card's current leases
     * preselected and only leases of that card's shared orgs listed; the result returns under
     * "selectLease".
     */
    private void showLeaseSelect(){
        ListShowParameter parameter = ShowFormHelper.createShowListForm("tdm_house_rental_info", true, 2);
        parameter.setCaption(ResManager.loadKDString("房产出租信息", "ShareSchemePlugin_9", systemType, new Object[0]));
        // seq is 1-based while the grid's selected indexes are 0-based, so a card with seq 2
        // matches selected index 1.
        Optional<DynamicObject> optional = this.getModel().getEntryEntity(PLANENTITY).stream().filter(s ->this.isCurrentSelect(s.getInt("seq")-1)).findFirst();
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        //已添加的租赁设为选中
        if(optional.isPresent()){
            DynamicObject planentity = optional.get();
            DynamicObjectCollection leaseEntity = planentity.getDynamicObjectCollection(LEASEENTITY);
            for (DynamicObject entity : leaseEntity) {
                ListSelectedRow row = new ListSelectedRow();
                DynamicObject lease = entity.getDynamicObject("leaseid");
                row.setName(lease.getString("name"));
                row.setNumber(lease.getString("number"));
                row.setPrimaryKeyValue(lease.get("id"));
                listSelectedRowCollection.add(row);
            }
        }
        parameter.setListSelectedRowCollection(listSelectedRowCollection);

        //只展示已添加的被共享组织的租赁信息
        DynamicObjectCollection orgEntitys = this.getModel().getEntryEntity(ORGENTITY );
        // Without any shared org there is nothing to filter the leases by, so the list is not
        // opened and the user is asked to pick orgs first.
        if(orgEntitys.size() <= 0) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择被共享税务组织。", "ShareSchemePlugin_10", systemType, new Object[0]));
            return;
        }
        // The lease list is limited to the org ids of the current scheme's org rows, taken from
        // each row's referenced organization.
        List<Long> orgids = orgEntitys.stream().map(e -> e.getDynamicObject("orgid").getLong("id")).collect(Collectors.toList());
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        // These filters are appended to the list's own filter list rather than replacing it.
        filters.add(new QFilter("org", "in",orgids));
        //启用状态
        filters.add(new QFilter("enable", "in", "1"));
        parameter.setCloseCallBack(new CloseCallBack(this, "selectLease"));
        this.getView().showForm(parameter);
    }

    /**
     * Each branch rebuilds a child entry of the selected card from the returned selection. Since
     * the pickers open with the existing rows preselected, the returned set is treated as the
     * complete new list, so the old rows are deleted first.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        if ("selectorg".equals(evt.getActionId())) {
            ListSelectedRowCollection orgs = (ListSelectedRowCollection) evt.getReturnData();
            if (orgs != null) {
                EntryGrid planentity = this.getControl(PLANENTITY);
                int[] selectRows = planentity.getSelectRows();
                int planIndex = selectRows[0];
                this.getModel().setEntryCurrentRowIndex(PLANENTITY, planIndex);

                // The rows are rebuilt between beginInit and endInit, and the grid is then redrawn
                // explicitly with updateView.
                this.getModel().beginInit();
                this.getModel().deleteEntryData(ORGENTITY);
                Iterator itr = orgs.iterator();
                while (itr.hasNext()) {
                    ListSelectedRow selectedRow = (ListSelectedRow) itr.next();
                    int index = this.getModel().createNewEntryRow(ORGENTITY);
                    // The trailing planIndex addresses the child row under the selected scheme
                    // card, not under some other card.
                    this.getModel().setValue("orgid", selectedRow.getPrimaryKeyValue(), index, planIndex);
                }
                this.getModel().endInit();

                this.getView().updateView(ORGENTITY);
            }
        } else if ("tcret_select_rule".equals(evt.getActionId())) {
            // The rule selector returns rule type mapped to an array of rule ids, and each id
            // becomes one rule row with that type; for example {"fcczzj": [11, 12]} yields two
            // rows with ruleid 11 and 12, both of type fcczzj.
            Map<String, Object[]> idmap = (Map) evt.getReturnData();
            if (idmap != null) {
                EntryGrid planentity = this.getControl(PLANENTITY);
                int rows[] = planentity.getSelectRows();
                if (rows != null && rows.length > 0) {
                    int planindex = rows[0];
                    this.getModel().beginInit();
                    this.getModel().deleteEntryData(RULEENTITY);

                    Iterator itr = idmap.entrySet().iterator();
                    while (itr.hasNext()) {
                        Map.Entry<String, Object[]> entry = (Map.Entry) itr.next();
                        String type = entry.getKey();
                        Object value[] = entry.getValue();
                        for (Object id : value) {
                            int ruleindex = this.getModel().createNewEntryRow(RULEENTITY);
                            this.getModel().setValue("type", type, ruleindex, planindex);
                            this.getModel().setValue("ruleid", id, ruleindex, planindex);
                        }
                    }
                    this.getModel().endInit();
                    this.getView().updateView(RULEENTITY);
                    // After the rules are replaced, the fcczzj list is filtered to the new ids and
                    // reloaded.
                    refreshRuleList("fcczzj");
                }
            }
        }else if ("selectLease".equals(evt.getActionId())) {
            // Leases are replaced the same way as orgs: old rows of the selected card deleted, one
            // row per returned primary key created.
            ListSelectedRowCollection leases = (ListSelectedRowCollection) evt.getReturnData();
            if (leases != null) {
                EntryGrid planentity = this.getControl(PLANENTITY);
                int[] selectRows = planentity.getSelectRows();
                int planIndex = selectRows[0];
                this.getModel().setEntryCurrentRowIndex(PLANENTITY, planIndex);

                this.getModel().beginInit();
                this.getModel().deleteEntryData(LEASEENTITY);
                Iterator itr = leases.iterator();
                while (itr.hasNext()) {
                    ListSelectedRow selectedRow = (ListSelectedRow) itr.next();
                    int index = this.getModel().createNewEntryRow(LEASEENTITY);
                    this.getModel().setValue("leaseid", selectedRow.getPrimaryKeyValue(), index, planIndex);
                }
                this.getModel().endInit();

                this.getView().updateView(LEASEENTITY);
            }
        }
    }

    /**
     * Carries out the deletions and the close that were only prompted for earlier; Cancel and No
     * leave everything as it is.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals("orgDeleteConform", callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                EntryGrid entrye = this.getControl(ORGENTITY);
                int[] selectRows = entrye.getSelectRows();
                // Only the first selected org row is resolved here, and its id drives which leases
                // are removed with it.
                long deleteOrgid = this.getModel().getEntryRowEntity(ORGENTITY, selectRows[0]).getDynamicObject("orgid").getLong("id");
                //删除对应的租赁
                DynamicObjectCollection leaseentity = this.getModel().getEntryEntity(LEASEENTITY);
                // Lease row indexes are taken from seq minus 1 before anything is deleted. With
                // leases at seq 1, 2 and 3 where seq 2 and 3 belong to the removed org, rows [1,
                // 2] are deleted; the org row is removed afterwards.
                int[] rows = leaseentity.stream().filter(e -> e.getDynamicObject("leaseid").getLong("org.id") == deleteOrgid).map(e -> e.getInt("seq")).mapToInt(i -> i-1).toArray();
                this.getModel().deleteEntryRows(LEASEENTITY, rows);

                this.getModel().deleteEntryRows(ORGENTITY, selectRows);
                updateAddLableName();
            }else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                return;
            }
        }

        if ("leaseDeleteConform".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                EntryGrid entrye = this.getControl(LEASEENTITY);
                // Removes every selected lease row of the current card and then refreshes the
                // add/more labels.
                this.getModel().deleteEntryRows(LEASEENTITY, entrye.getSelectRows());
                updateAddLableName();
            }else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                return;
            }
        }

        // Answer to the unsaved-changes prompt from beforeItemClick: Yes closes the form without
        // saving.
        if(StringUtil.equalsIgnoreCase(callBackId,ITEM_CLOSE)){
            if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
                this.getView().close();
            }
        }
    }

    /**
     * Opens bos_org as a multi-select list, preselected with the selected card's shared orgs, and
     * returns under "selectorg". Both filters must hold, so only orgs that are subordinate to the
     * header organization and also tax main orgs can be picked.
     */
    private void showOrgSelect() {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_org", true, 2);
        parameter.setCaption(ResManager.loadKDString("选择被共享组织", "ShareSchemePlugin_11", systemType, new Object[0]));

        Optional<DynamicObject> optional = this.getModel().getEntryEntity(PLANENTITY).stream().filter(s ->this.isCurrentSelect(s.getInt("seq")-1)).findFirst();
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        if(optional.isPresent()){
            DynamicObject planentity = optional.get();
            DynamicObjectCollection orgEntity = planentity.getDynamicObjectCollection(ORGENTITY);
            for(DynamicObject entity : orgEntity){
                ListSelectedRow row = new ListSelectedRow();
                DynamicObject org = entity.getDynamicObject("orgid");
                row.setName(org.getString("name"));
                row.setNumber(org.getString("number"));
                row.setPrimaryKeyValue(org.get("id"));
                listSelectedRowCollection.add(row);
            }
        }
        parameter.setListSelectedRowCollection(listSelectedRowCollection);

        //只展示税组织下的组织，并且该组织需要为税务管理组织
        //当前组织
        DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选中税务组织。", "ShareSchemePlugin_12", systemType, new Object[0]));
            return;
        }
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        //所辖下属组织
        List<Long> orgList = new ArrayList<>();
        orgList.add(org.getLong("id"));
        // Subordinates are read in the local default org view from OrgUtils, starting from the
        // header organization's id.
        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(OrgUtils.getLocalDefaultViewId(), orgList, true);
        filters.add(new QFilter("id", "in", subOrgIds.toArray()));
        //税务管理
        filters.add(new QFilter("id", "in", TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData()));

        parameter.setCloseCallBack(new CloseCallBack(this, "selectorg"));
        this.getView().showForm(parameter);
    }

    /**
     * True when every selected card index equals row; with one selected card this matches only
     * that card's index.
     */
    private boolean isCurrentSelect(int row){
        EntryGrid planentity = this.getControl(PLANENTITY);
        int[] rows = planentity.getSelectRows();
        return Arrays.stream(rows).allMatch(s -> s == row);
    }

    /**
     * Returns true, after showing a notification, when no scheme card is selected; callers return
     * early on true.
     */
    private boolean checkPlanNotSelected() {
        EntryGrid planentity = this.getControl(PLANENTITY);
        int[] selectedRows = planentity.getSelectRows();
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有共享方案被选中，请先添加共享方案。", "ShareSchemePlugin_13", systemType, new Object[0]));
            return true;
        }

        return false;
    }

    /**
     * Runs before controls bind: loads planname from the first card and sets the fcczzj list
     * filter to the current rule ids, without reloading the list.
     */
    @Override
    public void beforeBindData(EventObject e) {
        this.resetPlanName(0);

        DynamicObjectCollection entity = this.getModel().getEntryEntity(RULEENTITY);
        this.setFilter(entity, "fcczzj");
    }

    /**
     * Selects the first card and raises the selection event by hand so the header name, tab
     * content and add/more labels match card 0 once the data is shown.
     */
    @Override
    public void afterBindData(EventObject e) {
        CardEntry planentity = this.getControl(PLANENTITY);
        planentity.selectCard(0);
        planentity.selectRowsChanged(Collections.singletonList(0), null);

        this.updateAddLableName();

        setVisible();
    }

    /**
     * For orgs and leases of the current scheme, shows the "add" label when the entry is empty and
     * the "more" label otherwise, so exactly one label of each pair is visible.
     */
    private void updateAddLableName() {
        DynamicObjectCollection orgEntity = this.getModel().getEntryEntity(ORGENTITY);
        if (null == orgEntity || orgEntity.isEmpty()) {
            //添加
            this.getView().setVisible(Boolean.FALSE, new String[]{"label_moreorg"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"label_addorg"});
        } else {
            //更多
            this.getView().setVisible(Boolean.TRUE, new String[]{"label_moreorg"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"label_addorg"});
        }

        //适用租赁项目 是否展示添加操作
        DynamicObjectCollection leaseEntity = this.getModel().getEntryEntity(LEASEENTITY);
        if (null == leaseEntity || leaseEntity.isEmpty()) {
            //添加
            this.getView().setVisible(Boolean.FALSE, new String[]{"label_morelease"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"label_addlease"});
        } else {
            //更多
            this.getView().setVisible(Boolean.TRUE, new String[]{"label_morelease"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"label_addlease"});
        }
    }

    /**
     * With at least one scheme the data panel and card entry are shown and the no-data panels
     * hidden; with zero schemes it is the other way round.
     */
    private void setVisible() {
        int row = this.getModel().getEntryRowCount(PLANENTITY);
        if (row > 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexnodata", "planflex"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexdata", "planentity"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexnodata", "planflex"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexdata", "planentity"});
        }

    }

    /**
     * Reads the single row slice [start, start + 1) of the scheme entry into planname, so start 2
     * loads row 2's name. An index of -1 is treated as 0, and a slice with no row clears planname
     * to "".
     */
    private void resetPlanName(Integer startRowIndex) {
        if (-1 == startRowIndex) {
            startRowIndex = 0;
        }
        DynamicObject[] planentities = this.getModel().getEntryEntity(PLANENTITY, startRowIndex, startRowIndex + 1);
        if (planentities != null && planentities.length > 0) {
            this.getModel().setValue("planname", planentities[0].getString("name"));
        } else {
            this.getModel().setValue("planname", "");
        }

    }

    /**
     * Collects the rule ids whose type equals the given type and sets them as an id filter on the
     * list control named type plus "list"; unlike refreshRuleList it neither adds the enable
     * condition nor reloads the data.
     */
    private void setFilter(DynamicObjectCollection entity, String type) {
        BillList list = (BillList) this.getControl(type + "list");
        ListFilterParameter filterParameter = new ListFilterParameter();
        List<Long> ids = new ArrayList();
        if (entity != null) {
            for (DynamicObject object : entity) {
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
     * Only the fcczzjruletab tab reloads a rule list, and only while a scheme card is selected.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        EntryGrid planentity = this.getControl(PLANENTITY);
        int rows[] = planentity.getSelectRows();
        if (rows == null || rows.length == 0) {
            return;
        } else {
            if (tabKey.equals("fcczzjruletab")) {
                this.refreshRuleList("fcczzj");
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The platform's own unsaved-data check is turned off, and the close button uses the field
        // comparison in checkChangeData instead.
        e.setCheckDataChange(false);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Closing is only held back when checkChangeData reports something; the returned text is
        // passed as the detail of a Yes/No prompt whose buttons read "back to editing" and "exit
        // directly".
        if (StringUtil.equalsIgnoreCase(evt.getItemKey(),ITEM_CLOSE)) {
            String resultMsg = checkChangeData();
            if (StringUtil.isNotBlank(resultMsg)) {
                evt.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ITEM_CLOSE, this);
                Map<Integer, String> btnNameMaps = new HashMap(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "ShareSchemePlugin_14", systemType, new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "ShareSchemePlugin_15", systemType, new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.YesNo;
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "ShareSchemePlugin_16", systemType, new Object[0]);
                this.getView().showConfirm(msg, resultMsg, options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
            }
        }
    }

    /**
     * 判断单据是否变更，并判断更改内容是否是方案名称、被共享组织、适用租赁项目、共享规则四项
     */
    private String checkChangeData() {
        // With no scheme cards an empty message is returned, so the close goes ahead without a
        // prompt.
        DynamicObjectCollection planCollection = this.getModel().getEntryEntity(PLANENTITY);
        if (planCollection.isEmpty()) {
            // 无共享方案信息
            return "";
        }
        StringBuilder msg = new StringBuilder();
        // Each card is compared with its stored tcret_sharingscheme record by id. A card with no
        // stored record is reported as a new, unsaved scheme and skipped; other cards are checked
        // only for name, shared orgs, leases and rules, and other field changes are ignored.
        for (DynamicObject newPlan : planCollection) {
            StringBuilder words = new StringBuilder();
            String newName = newPlan.getString("name");
            DynamicObject oldPlan = BusinessDataServiceHelper.loadSingle("tcret_sharingscheme"
                , "id,name,autoshar,creator,createtime,ruleentity,ruleentity.ruleid,ruleentity.id,orgentity,orgentity.orgid,orgentity.id,leaseentity,leaseentity.id,leaseentity.leaseid"
                , new QFilter[]{new QFilter("id", "=", newPlan.getLong("id"))});
            if (ObjectUtils.isEmpty(oldPlan)) {
                String name = String.format(ResManager.loadKDString("共享方案（%s）为新增方案还未保存！", "ShareSchemePlugin_17", systemType, new Object[0]), newName);
                if (StringUtil.isBlank(msg)) {
                    msg.append(name);
                }else {
                    msg.append(SEPARATOR).append(name);
                }
                continue;
            }
            // ruleList、orgList、leaseList用来拿到直接更改后的对象信息，ruleEntityList、orgEntityList、leaseEntityList、oldName用来拿原始信息，通过新旧信息的比较来检测更改的数据
            // 变更其他信息不提醒
            List<String> ruleEntityList = (List)oldPlan.getDynamicObjectCollection("ruleentity").stream().map(o -> o.getString("ruleid")).collect(Collectors.toList());
            // Stored ids are read as strings through the orgid_id and leaseid_id columns, and the
            // current ids below are read as strings from the referenced objects, so both sides
            // compare as strings.
            List<String> orgEntityList = (List)oldPlan.getDynamicObjectCollection("orgentity").stream().map(o -> o.getString("orgid_id")).collect(Collectors.toList());
            List<String> leaseEntityList = (List)oldPlan.getDynamicObjectCollection("leaseentity").stream().map(o -> o.getString("leaseid_id")).collect(Collectors.toList());
            String oldName = oldPlan.getString("name");
            List<String> ruleList = new ArrayList<>();
            List<String> orgList = new ArrayList<>();
            List<String> leaseList = new ArrayList<>();

            DynamicObjectCollection ruleCol = newPlan.getDynamicObjectCollection("ruleentity");
            ruleCol.stream().forEach(ruleRow -> {
                ruleList.add(ruleRow.getString("ruleid"));
            });
            DynamicObjectCollection orgCol = newPlan.getDynamicObjectCollection("orgentity");
            orgCol.stream().forEach(orgRow -> {
                orgList.add(orgRow.getDynamicObject("orgid").getString("id"));
            });
            DynamicObjectCollection leaseCol = newPlan.getDynamicObjectCollection("leaseentity");
            leaseCol.stream().forEach(leaseRow -> leaseList.add(leaseRow.getDynamicObject("leaseid").getString("id")));
            if (!newName.equals(oldName)) {
                String name = ResManager.loadKDString("方案名称", "ShareSchemePlugin_18", systemType, new Object[0]);
                words.append(name).append(",");
            }
            // isEqualCollection ignores order but counts repeats: [1, 2] equals [2, 1], while [1,
            // 1] differs from [1].
            if (!CollectionUtils.isEqualCollection(orgList, orgEntityList)) {
                String name = ResManager.loadKDString("被共享范围", "ShareSchemePlugin_19", systemType, new Object[0]);
                words.append(name).append(",");
            }
            if (!CollectionUtils.isEqualCollection(leaseList, leaseEntityList)) {
                String name = ResManager.loadKDString("适用租赁项目", "ShareSchemePlugin_20", systemType, new Object[0]);
                words.append(name).append(",");
            }
            if (!CollectionUtils.isEqualCollection(ruleList, ruleEntityList)) {
                // 共享规则
                String name = ResManager.loadKDString("共享规则卡片", "ShareSchemePlugin_21", systemType, new Object[0]);
                words.append(name).append(",");
            }
            String name = String.format(ResManager.loadKDString("共享方案（%s）变更字段：", "ShareSchemePlugin_22", systemType, new Object[0]), newName);
            // A card produces a line only when at least one of the four checks found a change.
            if (StringUtil.isNotBlank(words)) {
                // Drops the trailing comma, so "name,orgs," becomes "name,orgs"; every line after
                // the first is prefixed with SEPARATOR.
                words.deleteCharAt(words.lastIndexOf(","));
                if (StringUtil.isBlank(msg)) {
                    msg.append(name).append(words);
                }else {
                    msg.append(SEPARATOR).append(name).append(words);
                }
            }
        }
        return msg.toString();
    }

    /**
     * Filters the list control named type plus "list" to the current rule rows of that type that
     * also have enable set to true, then reloads its data so the change shows at once.
     */
    private void refreshRuleList(String type) {
        BillList list = (BillList) this.getControl(type + "list");
        ListFilterParameter filterParameter = new ListFilterParameter();
        List<Long> ids = new ArrayList();
        DynamicObjectCollection entity = this.getModel().getEntryEntity(RULEENTITY);
        if (entity != null) {
            for (DynamicObject object : entity) {
                if (type.equals(object.getString("type"))) {
                    ids.add(object.getLong("ruleid"));
                }
            }
        }

        QFilter idsFilter = new QFilter("id", "in", ids);

        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        filterParameter.setFilter(idsFilter.and(enableFilter));

        list.setFilterParameter(filterParameter);
        list.refreshData();
    }
}
