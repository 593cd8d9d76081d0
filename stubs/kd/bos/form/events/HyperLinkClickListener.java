// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.events;

/** Hears hyperlink clicks of a grid or list. */
public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
