// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.field;

/** The editor of a decimal field. */
public class DecimalEdit extends FieldEdit {
}
