// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Listens to clicks on a control (buttons, labels, vectors, fields). */
public interface ClickListener {
    void click(EventObject evt);
}
