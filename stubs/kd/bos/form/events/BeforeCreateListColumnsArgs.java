// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.IListColumn;

/** A list is about to create its columns: plug-ins may read or replace them. */
public class BeforeCreateListColumnsArgs {
    private List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(List<IListColumn> listColumns) {
        this.listColumns = listColumns == null ? new ArrayList<IListColumn>() : listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public void setListColumns(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }
}
