// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.cardentry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

/**
 * An entry shown as cards. {@link #selectCard(int)} selects a card without events (plug-ins then
 * call selectRowsChanged to fire them). {@link #setChildVisible(boolean, int, String...)} records
 * the visibility of child controls per row and key; nothing reads it back.
 */
public class CardEntry extends EntryGrid {
    private final Map<String, Boolean> childVisible = new HashMap<>();

    public void selectCard(int row) {
        select(Collections.singletonList(row));
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String k : keys) {
            childVisible.put(row + ":" + k, visible);
        }
    }
}
