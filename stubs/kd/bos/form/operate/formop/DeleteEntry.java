// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

/** The form operation of type "deleteentry": deletes the selected rows of an entry. */
public class DeleteEntry extends FormOperate {
}
