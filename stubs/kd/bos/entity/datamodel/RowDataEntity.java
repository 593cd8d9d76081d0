// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity.datamodel;

/** An added entry row, by its index. */
public class RowDataEntity {
    private final int rowIndex;

    public RowDataEntity(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
