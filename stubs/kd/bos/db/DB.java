// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.db;

import kd.bos.host.MemStore;

/** Database services: new ids come from the store's id sequence. */
public class DB {
    public static long genLongId(String table) {
        return MemStore.nextId();
    }
}
