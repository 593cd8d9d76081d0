// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.algo;

/**
 * Rows held in memory, read like an iterator: hasNext/next (or a for-each loop) consume the rows.
 * Every operation (executeSql, union, orderBy, distinct, groupBy) takes the rows not read yet and
 * gives a new data set; the source is then consumed.
 */
public interface DataSet extends Iterable<Row>, AutoCloseable {

    RowMeta getRowMeta();

    boolean hasNext();

    Row next();

    /** Runs "select items [from anything] [group by fields]" on the rows; items may use sum(expr), aliases, constants and + - * /. */
    DataSet executeSql(String sql);

    /** This data set's rows followed by those of the others, matched by column position. */
    DataSet union(DataSet... dataSets);

    /** Sorts on "field [asc|desc]" entries, stable. */
    DataSet orderBy(String[] fields);

    DataSet distinct();

    GroupbyDataSet groupBy(String[] fields);

    @Override
    void close();
}
