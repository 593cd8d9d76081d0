// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.field.events;

/** Listens to the opening of a base data picker (F7) on a field. */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
