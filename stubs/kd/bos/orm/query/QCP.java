// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.orm.query;

/** Compare operators of QFilter. */
public final class QCP {
    public static final String equals = "=";
    public static final String in = "in";
    public static final String is_null = "is null";
    public static final String large_than = ">";
    public static final String large_equals = ">=";
    public static final String large_than_or_equals = ">=";
    public static final String less_than = "<";
    public static final String less_equals = "<=";
    public static final String less_than_or_equals = "<=";

    private QCP() {
    }
}
