// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.dataentity;

/** Options passed to an operation (the module passes the default ones). */
public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
