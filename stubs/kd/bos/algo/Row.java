// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.algo;

import java.util.Date;

/** One row of a data set. Field names match case-insensitively; an unknown name throws. */
public interface Row {

    Object get(int index);

    Object get(String field);

    Long getLong(String field);

    Date getDate(String field);
}
