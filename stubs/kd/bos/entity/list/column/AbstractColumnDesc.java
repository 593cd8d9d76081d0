// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity.list.column;

import kd.bos.list.IListColumn;

/** The description of a list column (the source of a list's packageData events): its field key. */
public class AbstractColumnDesc implements IListColumn {
    private final String key;

    public AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String getListFieldKey() {
        return key;
    }
}
