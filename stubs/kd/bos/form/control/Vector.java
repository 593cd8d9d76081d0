// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.control;

/** A vector icon; clickable through Control. */
public class Vector extends Control {
}
