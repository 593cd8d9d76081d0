// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.common.util.db;

import kd.bos.host.MemStore;

/** Ids for new records. */
public class DBUtils {
    /** A new id for a record of the table (ids are unique over the whole store). */
    public static long getLongId(String table) {
        return MemStore.nextId();
    }
}
