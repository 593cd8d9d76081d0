// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

/** The form operation of type "refresh": reloads the view's data. */
public class Refresh extends FormOperate {
}
