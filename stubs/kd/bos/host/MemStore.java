// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The one in-memory store: records (DynamicObjects) by entity number and id.
 * Host-side members: {@link #clear()} empties the store (tests reset); {@link #all(String)} gives
 * detached copies of an entity's records. Seed data through the real API
 * (BusinessDataServiceHelper.newDynamicObject + SaveServiceHelper.save).
 * Members used by the other stubs: nextId (all new ids), load (detached copy), peek and rows (stored
 * records, read only), put (save), remove (delete), snapshot/copyOf/restore (TX rollback).
 */
public final class MemStore {
    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static Map<String, Map<Long, DynamicObject>> data = new LinkedHashMap<>();

    private MemStore() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    public static synchronized void clear() {
        data = new LinkedHashMap<>();
    }

    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : rows(entity)) {
            out.add(o.deepCopy());
        }
        return out;
    }

    /** The stored records of an entity (live, for reading only), in insertion order. */
    public static synchronized List<DynamicObject> rows(String entity) {
        Map<Long, DynamicObject> m = data.get(entity);
        return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
    }

    /** The stored record (live, for reading only) or null. */
    public static synchronized DynamicObject peek(String entity, Object id) {
        Long key = toId(id);
        Map<Long, DynamicObject> m = data.get(entity);
        return m == null || key == null ? null : m.get(key);
    }

    /** A detached copy of the stored record, or null. */
    public static synchronized DynamicObject load(String entity, Object id) {
        DynamicObject o = peek(entity, id);
        return o == null ? null : o.deepCopy();
    }

    /**
     * Inserts or updates a record under its type's entity number: gives ids to the record and its
     * entry rows when they have none, and stores a detached copy.
     */
    public static synchronized void put(DynamicObject o) {
        giveIds(o);
        String entity = o.getDataEntityType().getName();
        Map<Long, DynamicObject> m = data.get(entity);
        if (m == null) {
            m = new LinkedHashMap<>();
            data.put(entity, m);
        }
        m.put(toId(o.getPkValue()), o.deepCopy());
    }

    private static void giveIds(DynamicObject o) {
        Long id = toId(o.getPkValue());
        if (id == null || id == 0L) {
            o.set("id", nextId());
        }
        for (Object v : new ArrayList<>(o.values().values())) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row != null) {
                        if (!row.containsProperty("seq") || row.getInt("seq") == 0) {
                            row.set("seq", seq);
                        }
                        seq++;
                        giveIds(row);
                    }
                }
            }
        }
    }

    public static synchronized boolean remove(String entity, Object id) {
        Map<Long, DynamicObject> m = data.get(entity);
        return m != null && m.remove(toId(id)) != null;
    }

    /** The store's state, for a transaction's rollback (records are replaced on save, never changed). */
    public static synchronized Object snapshot() {
        return copyOf(data);
    }

    /** A copy of a snapshot (the maps, not the records, which are never changed once stored). */
    @SuppressWarnings("unchecked")
    public static Object copyOf(Object snapshot) {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> e : ((Map<String, Map<Long, DynamicObject>>) snapshot).entrySet()) {
            copy.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        data = (Map<String, Map<Long, DynamicObject>>) snapshot;
    }

    static Long toId(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id == null || "".equals(id)) {
            return null;
        }
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString().trim());
    }
}
