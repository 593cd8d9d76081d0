// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.operate;

/**
 * A form operation (the source of beforeDoOperation / afterDoOperation). The view creates the
 * object of the operation's type (kd.bos.entity.operate.Save, Donothing, ..., formop.Refresh,
 * DeleteEntry) and gives it its key and entity.
 */
public class FormOperate extends AbstractOperate {
}
