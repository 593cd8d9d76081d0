// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Base class of bill form plug-ins. */
public class AbstractBillPlugIn extends AbstractFormPlugin {
}
