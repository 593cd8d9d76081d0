// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.servicehelper;

import kd.bos.host.MemStore;

/** Database services: new ids come from the store's id sequence. */
public class DBServiceHelper {
    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemStore.nextId();
        }
        return ids;
    }
}
