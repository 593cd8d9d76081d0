// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.list;

/** A column of a list: the field it shows. */
public interface IListColumn {
    String getListFieldKey();
}
