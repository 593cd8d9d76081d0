// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.algo;

/** Rows grouped on some fields; finish() gives one row per distinct group (the group fields), in first-seen order. */
public interface GroupbyDataSet {

    DataSet finish();
}
