// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.MemStore;

/**
 * A property bag typed by its entity number; the primary key is {@code id}.
 * Dotted reads ({@code org.number}) walk references held as objects or as ids (ids are resolved
 * through the registry key {@code entity.<e>.refs}; unknown references read as null). A name
 * {@code x_id} reads the id of reference {@code x}. Entry collections are created on first use.
 * Stand-in members (for the other stubs): {@link #values()}, {@link #deepCopy()}, {@link #setParent(Object)},
 * {@link #setQueryRow()} (a query row holds plain selected values: a dotted name it did not select throws).
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private boolean queryRow;

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public void setQueryRow() {
        queryRow = true;
    }

    /** The values set on this object, by name (read-only view). */
    public Map<String, Object> values() {
        return Collections.unmodifiableMap(values);
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    /**
     * Any name is accepted here and added to the type through learn. The platform's DynamicObject
     * does not do this: it throws when the name is not a property of its type.
     */
    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getParent() == null) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
        type.learn(name, value);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && queryRow) {
            throw new IllegalArgumentException("No property " + name + " in this query row of " + type.getName());
        }
        if (dot > 0) {
            return walk(name.substring(0, dot), name.substring(dot + 1));
        }
        IDataEntityProperty p = type.getProperty(name);
        if (p != null && p.getPropertyType() == DynamicObjectCollection.class) {
            return getDynamicObjectCollection(name);
        }
        if (name.endsWith("_id") && name.length() > 3) {
            String ref = name.substring(0, name.length() - 3);
            if (values.containsKey(ref)) {
                Object v = values.get(ref);
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
        }
        // In this stub, a name that is not set, not a dotted path, not an entry and not an x_id
        // reference reads as null. The platform instead throws for a property that its type does
        // not define.
        return null;
    }

    private Object walk(String head, String rest) {
        Object v = get(head);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).get(rest);
        }
        if (v == null || v instanceof DynamicObjectCollection || "".equals(v)) {
            return null;
        }
        if ("id".equals(rest)) {
            return v;
        }
        DynamicObject ref = resolve(head, v, false);
        return ref == null ? null : ref.get(rest);
    }

    /** The record that a reference field holding an id points to (registry refs), or null. */
    private DynamicObject resolve(String field, Object id, boolean copy) {
        String entity = type.getRefEntity(field);
        if (entity == null) {
            return null;
        }
        return copy ? MemStore.load(entity, id) : MemStore.peek(entity, id);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return String.valueOf(v);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v == null ? null : getString(name));
    }

    public long getLong(String name) {
        BigDecimal d = toDecimal(get(name));
        return d == null ? 0L : d.longValue();
    }

    public int getInt(String name) {
        BigDecimal d = toDecimal(get(name));
        return d == null ? 0 : d.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = toDecimal(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        if (v != null) {
            String s = v.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        return false;
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof DynamicObjectCollection || "".equals(v) || Long.valueOf(0L).equals(v)) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return resolve(name, v, true);
        }
        Object owner = get(name.substring(0, dot));
        if (owner instanceof DynamicObject) {
            return ((DynamicObject) owner).getDynamicObject(name.substring(dot + 1));
        }
        return null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        int dot = name.lastIndexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            Object owner = get(name.substring(0, dot));
            return owner instanceof DynamicObject
                    ? ((DynamicObject) owner).getDynamicObjectCollection(name.substring(dot + 1)) : null;
        }
        DynamicObjectCollection c = new DynamicObjectCollection(
                EntityMetadataCache.getDataEntityType(type.getName() + "." + name), this);
        set(name, c);
        return c;
    }

    /** A detached copy: entries and referenced objects are copied too. */
    public DynamicObject deepCopy() {
        return copy(new IdentityHashMap<>());
    }

    DynamicObject copy(Map<Object, Object> seen) {
        Object done = seen.get(this);
        if (done != null) {
            return (DynamicObject) done;
        }
        DynamicObject o = new DynamicObject(type);
        seen.put(this, o);
        o.parent = parent instanceof DynamicObject && seen.containsKey(parent) ? seen.get(parent) : parent;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection c = src.newEmpty(o);
                for (DynamicObject row : src) {
                    c.add(row.copy(seen));
                }
                v = c;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).copy(seen);
            } else if (v instanceof Date) {
                v = ((Date) v).clone();
            }
            o.values.put(e.getKey(), v);
        }
        return o;
    }

    /** Number conversion used by the typed getters: null for null or an empty text. */
    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject) {
            return toDecimal(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    /** Date conversion used by getDate: dates, epoch millis, "yyyy-MM-dd[ HH:mm:ss]" texts. */
    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
