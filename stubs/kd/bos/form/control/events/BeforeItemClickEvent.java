// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.control.events;

/** Fired before an item pick; a listener may cancel it, and then no itemClick follows. */
public class BeforeItemClickEvent extends ItemClickEvent {
    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source, itemKey, operationKey);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
