// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** The selected rows of a list. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        Object[] pks = new Object[size()];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = get(i).getPrimaryKeyValue();
        }
        return pks;
    }
}
