// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.list.events;

import java.util.EventObject;

/** All rows of a list were selected; the source is the BillList. */
public class ListRowSelectAllEvent extends EventObject {
    public ListRowSelectAllEvent(Object source) {
        super(source);
    }
}
