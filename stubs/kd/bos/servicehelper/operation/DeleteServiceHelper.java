// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.MemStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Deletes the records of an entity that match the filters; returns how many were deleted. */
public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        DynamicObjectCollection ids = QueryServiceHelper.query(entity, "id", filters);
        for (DynamicObject row : ids) {
            if (MemStore.remove(entity, row.get("id"))) {
                n++;
            }
        }
        return n;
    }
}
