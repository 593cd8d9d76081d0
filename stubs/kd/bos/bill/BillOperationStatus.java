// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.bill;

/** The status a bill is opened in; maps onto OperationStatus. */
public enum BillOperationStatus {
    ADDNEW(OperationStatus.ADDNEW), EDIT(OperationStatus.EDIT);

    private final OperationStatus status;

    BillOperationStatus(OperationStatus status) {
        this.status = status;
    }

    OperationStatus toOperationStatus() {
        return status;
    }
}
