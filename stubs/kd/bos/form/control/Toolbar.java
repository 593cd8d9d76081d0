// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.control;

/** A toolbar; its item clicks come from Control (host-side itemClick(itemKey)). */
public class Toolbar extends Control {
}
