// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.field;

/** The editor of a date field. */
public class DateEdit extends FieldEdit {
}
