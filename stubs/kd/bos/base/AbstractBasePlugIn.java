// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

/** Base class of base-data form plug-ins. */
public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
