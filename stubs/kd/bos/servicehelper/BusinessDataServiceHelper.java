// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.MemStore;
import kd.bos.orm.query.QFilter;

/**
 * Loads whole records from the in-memory store as detached copies (the select list is not needed:
 * every property comes back). A filter on an entry field matches a record when any row matches.
 * As the platform loads them, a reference field holding an id (registry refs) comes back as the
 * referenced record, in the entry rows too.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.records(entity, filters, orderBy)) {
            out.add(withDefaults(withRefs(r.deepCopy())));
        }
        return out.toArray(new DynamicObject[0]);
    }

    /**
     * A field the stored record never got reads as its stored default (registry
     * {@code entity.<e>.defaults}; not the {@code @} ones, which only new data gets).
     */
    static DynamicObject withDefaults(DynamicObject o) {
        for (String d : kd.bos.host.Registry.list("entity." + o.getDataEntityType().getName() + ".defaults")) {
            String[] kv = d.split(":", 2);
            if (kv.length == 2 && !kv[1].startsWith("@") && !o.values().containsKey(kv[0])) {
                o.set(kv[0], kv[1]);
            }
        }
        return o;
    }

    /** The records with these ids, in the order of the ids; ids not stored are left out. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject o = withRefs(MemStore.load(type.getName(), pk));
                if (o != null) {
                    out.add(o);
                }
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return withRefs(MemStore.load(entity, pk));
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return withRefs(MemStore.load(entity, pk));
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] all = load(entity, selectProperties, filters, null);
        return all.length == 0 ? null : all[0];
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return withRefs(MemStore.load(entity, pk));
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return withRefs(MemStore.load(type.getName(), pk));
    }

    private static DynamicObject withRefs(DynamicObject o) {
        if (o == null) {
            return null;
        }
        for (java.util.Map.Entry<String, Object> e : new ArrayList<>(o.values().entrySet())) {
            Object v = e.getValue();
            String ref = o.getDataEntityType().getRefEntity(e.getKey());
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    withRefs(row);
                }
            } else if (ref != null && (v instanceof Number || (v instanceof String && ((String) v).matches("\\d+")))) {
                DynamicObject found = MemStore.load(ref, v);
                if (found != null) {
                    o.set(e.getKey(), found);
                }
            }
        }
        return o;
    }
}
