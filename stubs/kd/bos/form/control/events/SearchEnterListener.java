// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.control.events;

/** Listens to Enter in a search box. */
public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
