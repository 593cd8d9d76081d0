// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * Permissions, plainly: every user may do everything in every org of the store ({@code bos_org}
 * records); an id that is no org of the store is refused.
 */
public class PermissionServiceHelper {

    /** 1 = permitted, 0 = refused. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        // The user, app, entity and permission item are ignored here, unlike the platform, whose
        // check depends on the user's granted rights.
        return MemStore.peek("bos_org", orgId) != null ? 1 : 0;
    }

    /** All orgs of the store, as a list the caller may change. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : MemStore.rows("bos_org")) {
            ids.add(org.getLong("id"));
        }
        return new HasPermOrgResult(true, ids);
    }
}
