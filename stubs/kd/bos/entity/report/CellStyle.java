// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity.report;

/** The style of one cell of a grid or list: row, field key and colours. */
public class CellStyle {
    private int row;
    private String fieldKey;
    private String backColor;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }
}
