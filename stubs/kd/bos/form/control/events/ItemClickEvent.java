// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A toolbar item was picked: the item key and its operation key; the source is the toolbar. */
public class ItemClickEvent extends EventObject {
    private final String itemKey;
    private final String operationKey;

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
