// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.events;

import java.util.EventObject;

/** A view is about to close (source: the view). A plug-in may cancel it. */
public class BeforeClosedEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;
    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
