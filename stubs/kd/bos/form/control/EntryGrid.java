// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * The grid of an entry; its key is the entry key. Keeps the selected rows (the first is the
 * focused row, also made the model's current row of the entry), the cell styles and the listeners.
 * {@link #selectRowsChanged(List, List)} (also host-side: the user selects rows) selects the rows
 * and fires the select-rows listeners.
 * Host-side: {@link #hyperLinkClick(String, int)} focuses the row and fires the hyperlink listeners;
 * {@link #getCellStyles()}.
 */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<CellStyle> cellStyles = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public EntryState getEntryState() {
        return new EntryState(selectRows.length == 0 ? -1 : selectRows[0]);
    }

    /** Adds styles; a style for a cell that already has one replaces it. */
    public void setCellStyle(List<CellStyle> styles) {
        for (CellStyle s : styles) {
            cellStyles.removeIf(c -> c.getRow() == s.getRow() && String.valueOf(c.getFieldKey()).equals(s.getFieldKey()));
            cellStyles.add(s);
        }
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    /** Selects the rows without firing events. */
    protected void select(List<Integer> rows) {
        int[] sel = new int[rows == null ? 0 : rows.size()];
        for (int i = 0; i < sel.length; i++) {
            sel[i] = rows.get(i);
        }
        selectRows = sel;
        if (sel.length > 0 && getModel() != null) {
            getModel().setEntryCurrentRowIndex(getKey(), sel[0]);
        }
    }

    public void selectRowsChanged(List<Integer> newRows, List<Integer> oldRows) {
        select(newRows);
        SelectRowsEvent evt = new SelectRowsEvent(this, newRows, oldRows);
        for (SelectRowsEventListener l : new ArrayList<>(selectRowsListeners)) {
            l.selectRowsChange(evt);
        }
    }

    public void hyperLinkClick(String fieldName, int row) {
        select(java.util.Collections.singletonList(row));
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(evt);
        }
    }
}
