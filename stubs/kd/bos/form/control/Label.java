// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.control;

/** A label; clickable through Control. */
public class Label extends Control {
}
