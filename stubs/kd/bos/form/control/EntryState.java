// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.control;

/** The state of an entry grid: the focused row (-1 when none). */
public class EntryState {
    private final int focusRow;

    public EntryState(int focusRow) {
        this.focusRow = focusRow;
    }

    public int getFocusRow() {
        return focusRow;
    }
}
