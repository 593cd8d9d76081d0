// Replacement of the tax base module (kd.taxc.bdtaxr): written from its callers in this module.
package kd.taxc.bdtaxr.business.serviceImpl.mutex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A plain in-memory lock table. A lock is held on (object id, group) by one user; the same user
 * may take it again. Lock rows carry objectid, entitykey, operationkey, groupid and user (id, and
 * name read from bos_user when the user is in the store).
 */
public class MutexServiceImpl {
    private static final List<DynamicObject> LOCKS = new ArrayList<>();
    private Map<String, String> info = new HashMap<>();

    public void setMutexLockInfo(Map<String, String> lockInfo) {
        this.info = new HashMap<>(lockInfo);
    }

    /** Takes the lock for the current user: false when another user holds it. */
    public boolean setMutexLock() {
        String objId = info.get("dataObjId");
        String group = info.get("groupId");
        long userId = RequestContext.get().getCurrUserId();
        synchronized (LOCKS) {
            for (DynamicObject lock : LOCKS) {
                if (lock.getString("objectid").equals(objId) && String.valueOf(group).equals(lock.getString("groupid"))) {
                    return lock.getLong("user.id") == userId;
                }
            }
            DynamicObject lock = new DynamicObject(new DynamicObjectType("bdtaxr_mutex_lock"));
            lock.set("objectid", objId);
            lock.set("entitykey", info.get("entityKey"));
            lock.set("operationkey", info.get("operationKey"));
            lock.set("groupid", String.valueOf(group));
            DynamicObject user = new DynamicObject(new DynamicObjectType("bos_user"));
            user.set("id", userId);
            DynamicObject stored = QueryServiceHelper.queryOne("bos_user", "name", new QFilter[]{new QFilter("id", "=", userId)});
            user.set("name", stored == null ? String.valueOf(userId) : stored.getString("name"));
            lock.set("user", user);
            LOCKS.add(lock);
            return true;
        }
    }

    /** The first lock row that the filter (on objectid, operationkey, groupid, user...) matches, or null. */
    public static DynamicObject getMutexData(QFilter filter) {
        synchronized (LOCKS) {
            for (DynamicObject lock : LOCKS) {
                if (filter == null || filter.test(lock)) {
                    return lock;
                }
            }
        }
        return null;
    }

    /** Releases the user's locks taken on the object with the operation. */
    public static void releaseMutexLock(String objId, String operationKey, long userId) {
        synchronized (LOCKS) {
            LOCKS.removeIf(lock -> lock.getString("objectid").equals(objId)
                    && lock.getString("operationkey").equals(operationKey) && lock.getLong("user.id") == userId);
        }
    }

    public static void releaseMutexLocks(String objId, String operationKey, long userId) {
        releaseMutexLock(objId, operationKey, userId);
    }
}
