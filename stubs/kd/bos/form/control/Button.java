// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.control;

/** A button; clicks come from Control (host-side click()). */
public class Button extends Control {
}
