// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.control.events;

import java.util.EventObject;

/** Enter was pressed in a search box: the text typed; the source is the Search control. */
public class SearchEnterEvent extends EventObject {
    private final String text;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
