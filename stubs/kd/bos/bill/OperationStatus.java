// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.bill;

/** The status a form or bill is shown in. */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
