// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Show parameter of a bill: the pk of the bill to load (none: a new bill). */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setBillStatus(BillOperationStatus status) {
        setStatus(status.toOperationStatus());
    }
}
