// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.tree.TreeFilterParameter;

/**
 * The parameter to open a list (or a picker, form {@code bos_listf7}) of the entity
 * {@code billFormId}: its list and tree filters, single/multi select and the rows shown selected.
 * Host-side: the getters read what plug-ins set.
 */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final TreeFilterParameter treeFilterParameter = new TreeFilterParameter();
    private boolean multiSelect = true;
    private ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public TreeFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setListSelectedRowCollection(ListSelectedRowCollection rows) {
        this.listSelectedRowCollection = rows;
    }

    /** The parameter of the picker itself: this one. */
    public ListShowParameter getShowParameter() {
        return this;
    }
}
