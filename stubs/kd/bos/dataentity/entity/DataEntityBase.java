// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.dataentity.entity;

/** Base of data entities. */
public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
