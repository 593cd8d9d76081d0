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
 * Entities sharing one table ({@code entity.<e>.table=<table>} in the registry) share their records:
 * each of them reads, loads, saves and deletes the table's records. A table {@code <e2>.<entry>}
 * makes the entity read the entry rows of e2's records as its records.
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
        if (entity != null && table(entity).indexOf('.') > 0) {
            return entryRows(table(entity));
        }
        Map<Long, DynamicObject> m = data.get(table(entity));
        return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
    }

    /** The stored record (live, for reading only) or null. */
    public static synchronized DynamicObject peek(String entity, Object id) {
        Long key = toId(id);
        if (entity != null && table(entity).indexOf('.') > 0) {
            for (DynamicObject row : entryRows(table(entity))) {
                if (key != null && key.equals(toId(row.getPkValue()))) {
                    return row;
                }
            }
            return null;
        }
        Map<Long, DynamicObject> m = data.get(table(entity));
        return m == null || key == null ? null : m.get(key);
    }

    /** The records of an entry table {@code <entity>.<entry>}: the entry rows of the entity's records. */
    private static List<DynamicObject> entryRows(String table) {
        int dot = table.indexOf('.');
        List<DynamicObject> out = new ArrayList<>();
        Map<Long, DynamicObject> m = data.get(table(table.substring(0, dot)));
        for (DynamicObject o : m == null ? new ArrayList<DynamicObject>() : m.values()) {
            Object rows = o.values().get(table.substring(dot + 1));
            if (rows instanceof DynamicObjectCollection) {
                out.addAll((DynamicObjectCollection) rows);
            }
        }
        return out;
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
        String entity = table(o.getDataEntityType().getName());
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
        Map<Long, DynamicObject> m = data.get(table(entity));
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

    private static String table(String entity) {
        String table = Registry.get("entity." + entity + ".table");
        return table == null ? entity : table;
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
