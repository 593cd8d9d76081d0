// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/** The form operation object of type "submit", as seen by beforeDoOperation's getSource(). */
public class Submit extends FormOperate {
}
