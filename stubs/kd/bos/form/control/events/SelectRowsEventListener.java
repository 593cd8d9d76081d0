// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.control.events;

/** Listens to changes of the selected rows of a grid, card entry or list. */
public interface SelectRowsEventListener {
    default void selectRowsChange(SelectRowsEvent evt) {
    }
}
