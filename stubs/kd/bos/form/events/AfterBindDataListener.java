// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.events;

import java.util.EventObject;

/** Hears that a control bound its data. */
public interface AfterBindDataListener {
    void afterBindData(EventObject e);
}
