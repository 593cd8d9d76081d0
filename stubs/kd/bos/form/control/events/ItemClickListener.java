// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.control.events;

/** Listens to item picks on a toolbar: beforeItemClick (may cancel), then itemClick. */
public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
