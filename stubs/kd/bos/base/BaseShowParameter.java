// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/** Show parameter of a base-data form (a bill form of base data). */
public class BaseShowParameter extends BillShowParameter {
}
