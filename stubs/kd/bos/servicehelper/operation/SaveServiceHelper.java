// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;

/**
 * Saves records to the in-memory store: insert or update by id; records and entry rows without an
 * id get one (set on the caller's objects too), and the store keeps a detached copy.
 */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        if (dataEntities != null) {
            for (DynamicObject o : dataEntities) {
                if (o != null) {
                    MemStore.put(o);
                }
            }
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
