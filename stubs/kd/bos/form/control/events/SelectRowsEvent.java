// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/** The selected rows of a grid, card entry or list changed: the new (and old) row indexes. */
public class SelectRowsEvent extends EventObject {
    private final List<Integer> newRows;
    private final List<Integer> oldRows;

    public SelectRowsEvent(Object source, List<Integer> newRows, List<Integer> oldRows) {
        super(source);
        this.newRows = newRows == null ? new ArrayList<>() : newRows;
        this.oldRows = oldRows == null ? new ArrayList<>() : oldRows;
    }

    public List<Integer> getNewRows() {
        return newRows;
    }
}
