// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A cell is being packed for display: source is the column or field, the row's data and index.
 * The handler may set a formatted value, or add keys that show without a link.
 */
public class PackageDataEvent {
    private final Object source;
    private final DynamicObject rowData;
    private final int rowIndex;
    private final List<String> noLinkKey = new ArrayList<>();
    private Object formatValue;

    public PackageDataEvent(Object source, DynamicObject rowData, int rowIndex, Object formatValue) {
        this.source = source;
        this.rowData = rowData;
        this.rowIndex = rowIndex;
        this.formatValue = formatValue;
    }

    public Object getSource() {
        return source;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public List<String> getNoLinkKey() {
        return noLinkKey;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}
