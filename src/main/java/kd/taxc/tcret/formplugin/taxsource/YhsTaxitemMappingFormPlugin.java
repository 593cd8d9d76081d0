/*
 * Drives a mapping form that pairs tax items and sub-items in a grid entry with a list of
 * organizations held in a card entry. F7 lookups for taxitem are limited to one tax range, and
 * subitem lookups follow the taxitem on the focused row, which is cleared whenever taxitem
 * changes. Organizations come from a multi-select org list preloaded with the current rows, and
 * its close callback rebuilds the card entry, leaving only the first 15 cards visible. Saving is
 * blocked when an organization already belongs to another mapping record. Deleting an organization
 * row asks for confirmation first, and the actual deletion happens in the confirm callback.
 */
package kd.taxc.tcret.formplugin.taxsource;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.tree.TreeFilterParameter;

import org.apache.commons.lang.StringUtils;

public class YhsTaxitemMappingFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Tax range id that both the tree and the list of the taxitem F7 are filtered to.
     */
    private static final Long ID_TAXITEM = 1426774653384272896L;

    @Override
    public void registerListener(EventObject e) {
        // Both lookup fields report to this plugin's beforeF7Select, which tells them apart by
        // property name.
        BasedataEdit taxitem = this.getView().getControl("taxitem");
        BasedataEdit subitem = this.getView().getControl("subitem");
        taxitem.addBeforeF7SelectListener(this);
        subitem.addBeforeF7SelectListener(this);
        this.addClickListeners(new String[]{"cardentryfixrowpanelap","vector_addorg","label_addorg","label_moreorg"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        updateEntity();
    }

    @Override
    public void afterBindData(EventObject e) {
        updateEntity();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        EntryGrid entity = this.getControl("entryentity");
        if (name.equals("taxitem")) {
            ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            TreeFilterParameter treeFilterParameter = listShowParameter.getTreeFilterParameter();
            // The same tax range filter is set on the tree and on the list, so neither side can
            // offer items outside that range.
            treeFilterParameter.setQFilters(Lists.newArrayList(new QFilter[]{new QFilter("taxrange", "=", ID_TAXITEM)}));
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            listFilterParameter.setFilter(new QFilter("taxrange", "=", ID_TAXITEM));
        } else if (name.equals("subitem")) {
            // Sub-item choices depend on the tax item in the grid row that has focus; when that
            // row has no tax item yet, no filter is added and the lookup is unrestricted.
            int focusRow = entity.getEntryState().getFocusRow();
            DynamicObject taxitem = (DynamicObject) getModel().getValue("taxitem", focusRow);
            if (taxitem != null) {
                ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
                listFilterParameter.setFilter(new QFilter("parent.projectname", "=", taxitem.getString("name")));
            }
        }
    }

    /**
     * Hides every card from index 15 onward so that at most 15 organizations show; for example,
     * with 20 rows the cards at indexes 15 to 19 are hidden. Called after new data, after binding,
     * and after a confirmed delete.
     */
    private void updateEntity(){
        CardEntry entry = this.getControl("orgentryentity");
        DynamicObjectCollection orgentity = this.getModel().getEntryEntity("orgentryentity");
        if (orgentity.getRowCount()>15) {
            for (int i = 15; i < orgentity.getRowCount(); i++) {
                entry.setChildVisible(false,i,"cardentryrowap");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        // Any of the add or more controls, whether icon, label or container, opens the same
        // organization selector.
        if (source instanceof Vector && "vector_addorg".equals(((Vector) source).getKey())
                || source instanceof Label && "label_addorg".equals(((Label) source).getKey())
                || source instanceof Label && "label_moreorg".equals(((Label) source).getKey())
                || source instanceof Container && "flex_addorg".equals(((Container) source).getKey())) {
            showOrgSelect();
        }
    }

    private void showOrgSelect() {
        // Opens the org list in multi-select mode; the rows already in the card entry are passed
        // as the preselection so that the user edits the existing set rather than starting over.
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_org",true, 2);
        parameter.setCaption(ResManager.loadKDString("选择组织","YhsTaxitemMappingFormPlugin_0","taxc-tcret",new Object[0]));
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        DynamicObjectCollection orgEntity = getModel().getEntryEntity("orgentryentity");
        if (orgEntity != null) {
            for (DynamicObject entity : orgEntity) {
                ListSelectedRow row = new ListSelectedRow();
                DynamicObject org = entity.getDynamicObject("orgid");
                row.setName(org.getString("name"));
                row.setNumber(org.getString("number"));
                row.setPrimaryKeyValue(org.get("id"));
                listSelectedRowCollection.add(row);
            }
        }
        parameter.setListSelectedRowCollection(listSelectedRowCollection);
        //设置过滤
        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        // The selectable organizations are restricted to the enabled ones among the ids returned
        // for view id 40.
        List<Long> orgIds =  OrgUnitServiceHelper.getAllOrgByViewId(Long.parseLong("40"),false);
        filters.add(new QFilter("enable","=","1"));
        filters.add(new QFilter("id","in",orgIds.toArray()));
        // The action id "selectorg" is what closedCallBack matches to process the returned
        // selection.
        parameter.setCloseCallBack(new CloseCallBack(this, "selectorg"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        if ("selectorg".equals(evt.getActionId())) {
            // Returned data is null when the selector closes without a selection, and in that case
            // the card entry is left as it was.
            ListSelectedRowCollection orgs = (ListSelectedRowCollection) evt.getReturnData();
            if (orgs != null) {
                CardEntry entry = this.getControl("orgentryentity");
                getModel().beginInit();
                // All rows are deleted and rebuilt from the selection, so an organization that was
                // deselected in the dialog disappears; beginInit and endInit enclose the rebuild,
                // and updateView then refreshes the control once.
                getModel().deleteEntryData("orgentryentity");
                for (ListSelectedRow selectedRow : orgs) {
                    int index = getModel().createNewEntryRow("orgentryentity");
                    getModel().setValue("orgid",selectedRow.getPrimaryKeyValue(),index);
                    // Index 14 is the fifteenth row, so this matches the 15-card limit used by
                    // updateEntity.
                    if (index>14) {
                        entry.setChildVisible(false,index,"cardentryrowap");
                    }
                }
                getModel().endInit();
                getView().updateView("orgentryentity");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        this.getView().getFormShowParameter().getStatus();
        if (args.getSource() instanceof Save) {
            DynamicObjectCollection orgentity = this.getModel().getEntryEntity("orgentryentity");
            if (orgentity.size() != 0) {
                // Loads the organization ids from every other mapping record; excluding the
                // current primary key stops the record's own saved rows from counting as
                // duplicates.
                DynamicObjectCollection orgdynamicObjectCollection = QueryServiceHelper.query("tcret_taxitem_mapping", "orgentryentity.orgid", new QFilter[]{new QFilter("id", "!=", getModel().getDataEntity().getPkValue())});
                List<Object> orgids = (List)orgdynamicObjectCollection.stream().map(s->s.get("orgentryentity.orgid")).collect(Collectors.toList());
                for (DynamicObject orgobject : orgentity) {
                    DynamicObject orgid = (DynamicObject) orgobject.get("orgid");
                    // Each organization already present elsewhere raises its own notification and
                    // cancels the save, so several conflicts produce several messages.
                    if(orgids.contains(orgid.getLong("id"))){
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s税务组织有重复，同一组织不能出现在两个映射里","YhsTaxitemMappingFormPlugin_1","taxc-tcret",new Object[0]),orgid.get("name")));
                        args.setCancel(true);
                    }
                }
            }
        }else if(args.getSource() instanceof Refresh){
            // Records in the page cache that a refresh was requested.
            this.getPageCache().put("refresh","true");
        }else if(args.getSource() instanceof DeleteEntry){
            DeleteEntry deleteEntry = (DeleteEntry) args.getSource();
            if ("deleteorg".equals(deleteEntry.getOperateKey())) {
                // The normal row delete is cancelled here and done only after the user confirms;
                // the callback id "orgDeleteConform" must match the one checked in
                // confirmCallBack.
                args.setCancel(true);
                EntryGrid entrye = this.getControl("orgentryentity");
                entrye.getSelectRows();
                // The prompt names only the organization of the first selected row.
                String orgName = getModel().getEntryRowEntity("orgentryentity", entrye.getSelectRows()[0]).getString("orgid.name");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgDeleteConform",this);
                Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消","YhsTaxitemMappingFormPlugin_2","taxc-tcret",new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定","YhsTaxitemMappingFormPlugin_3","taxc-tcret",new Object[0]));
                String msg = String.format(ResManager.loadKDString("是否将“%1$s”剔除？","YhsTaxitemMappingFormPlugin_4","taxc-tcret",new Object[0]),orgName);
                this.getView().showConfirm(msg,"", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals("orgDeleteConform", callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                EntryGrid entrye = this.getControl("orgentryentity");
                // Removes all currently selected card rows, then updateEntity applies the 15-card
                // visibility limit again to the remaining rows.
                getModel().deleteEntryRows("orgentryentity", entrye.getSelectRows());
                getView().updateView("orgentryentity");
                updateEntity();
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                return;
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        EntryGrid entryGrid = this.getControl("entryentity");
        int i = entryGrid.getEntryState().getFocusRow();
        if ("taxitem".equals(name)) {
            // Clearing subitem on the focused row keeps it consistent with the new tax item,
            // because sub-item choices are filtered by the tax item's name.
            getModel().setValue("subitem",null, i);
        }
    }
}
