// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form;

/** Kind of a confirm box. */
public enum ConfirmTypes {
    Default, Save
}
