// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.container;

import kd.bos.form.control.Control;

/** A panel holding other controls; clickable through Control. */
public class Container extends Control {
}
