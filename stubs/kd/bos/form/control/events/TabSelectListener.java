// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.control.events;

/** Listens to tab page selection. */
public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
