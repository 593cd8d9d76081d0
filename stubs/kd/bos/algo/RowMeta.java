// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.algo;

/** The field names of a data set. */
public class RowMeta {

    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames.clone();
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    /** Index of the field (case-insensitive), or -1 when the data set has no such field. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equalsIgnoreCase(name.trim())) {
                return i;
            }
        }
        return -1;
    }
}
