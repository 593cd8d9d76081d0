// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.filter;

/** A column of the common (always shown) part of a list's filter panel. */
public class CommonFilterColumn extends FilterColumn {
    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }
}
