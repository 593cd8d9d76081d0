// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.host.MemStore;
import kd.bos.host.Registry;

/**
 * The in-memory model of a view: one header DynamicObject of the form's entity.
 * A key is a header field when the header type knows it, else the field of the entry (or sub-entry)
 * whose row type knows it (row types learn fields from set values and registry
 * {@code entity.<e>.<entry>.props}, sub-entries {@code entity.<e>.<entry>.<sub>.props}, a sub-entry
 * being declared {@code <sub>:entry} in its parent's props); setValue with a row on a field no entry
 * knows yet goes to the entry last worked on. A sub-entry's rows are those under the current row of
 * its parent entry (setValue with a parent row: under that row).
 * setValue converts an id given to a reference field (registry {@code entity.<e>.refs}) into the
 * stored record (ids given as an array: a multi-reference collection), a number given to a decimal field into a BigDecimal and a text given to a date field into a Date. A changed value (outside
 * beginInit/endInit) marks the data changed and fires propertyChanged on every plug-in; header
 * changes report row 0. createNewEntryRow sets {@code seq} and fires afterAddRow; deleteEntryRows
 * renumbers {@code seq} and fires afterDeleteRow (deleteEntryData fires nothing). New headers and
 * entry rows get the field defaults of registry {@code entity.<type>.defaults}.
 * getValue of a reference field that holds an id gives the referenced record.
 */
public class MemDataModel implements IDataModel {
    private final String entityNumber;
    private final List<IFormPlugin> plugins;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject dataEntity;
    private String lastEntry = "entryentity";
    private boolean init;
    private boolean creating;
    private boolean dataChanged;

    public MemDataModel(String entityNumber, List<IFormPlugin> plugins) {
        this.entityNumber = entityNumber;
        this.plugins = plugins;
        createNewData();
    }

    /** Starts on a new header object with its field defaults (see {@link #applyDefaults}). */
    public void createNewData() {
        DynamicObject data = new DynamicObject(getDataEntityType());
        applyDefaults(data);
        load(data);
    }

    /**
     * Field defaults of a new header or entry row, from registry {@code entity.<type>.defaults}
     * ({@code field:value,...}; {@code @orgid} is the request's org; a reference gets its record,
     * a declared decimal or boolean field a number or a boolean).
     */
    private static void applyDefaults(DynamicObject o) {
        DynamicObjectType type = o.getDynamicObjectType();
        for (String d : Registry.list("entity." + type.getName() + ".defaults")) {
            String[] kv = d.split(":", 2);
            Object v = "@orgid".equals(kv[1]) ? (Object) RequestContext.get().getOrgId() : kv[1];
            IDataEntityProperty p = type.getProperty(kv[0]);
            Class<?> c = p == null ? null : p.getPropertyType();
            String ref = type.getRefEntity(kv[0]);
            o.set(kv[0], ref != null ? MemStore.load(ref, v) : c == BigDecimal.class ? new BigDecimal(kv[1])
                    : c == Boolean.class ? (Object) Boolean.valueOf(kv[1]) : v);
        }
    }

    /** Starts on the given (loaded) header object. */
    public void load(DynamicObject data) {
        dataEntity = data;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = dataEntity.getDynamicObjectType().getProperty(key);
        if (p == null) {
            String entry = entryOf(key);
            DynamicObjectType t = entry == null ? null : getEntryEntity(entry).getDynamicObjectType();
            p = t == null ? null : t.getProperty(key);
        }
        return p;
    }

    @Override
    public Object getValue(String key) {
        DynamicObject target = headerOrCurrentRow(key);
        return target == null ? null : valueOf(target, key);
    }

    @Override
    public Object getValue(String key, int row) {
        return row < 0 ? getValue(key) : valueOf(rowOf(key, row), key);
    }

    /** A reference field holding an id (a stored record's) reads as the referenced record. */
    private static Object valueOf(DynamicObject target, String key) {
        Object v = target.get(key);
        boolean id = v instanceof Long || v instanceof Integer;
        return id && target.getDataEntityType().getRefEntity(key) != null ? target.getDynamicObject(key) : v;
    }

    @Override
    public void setValue(String key, Object value) {
        DynamicObject target = headerOrCurrentRow(key);
        if (target == null) {
            target = dataEntity;
        }
        set(target, target == dataEntity ? 0 : getEntryCurrentRowIndex(entryOf(key)), key, value);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        if (row < 0) {
            setValue(key, value);
        } else {
            set(rowOf(key, row), row, key, value);
        }
    }

    /** Sets a field of a sub-entry row under the given row of its parent entry. */
    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        set(rowOf(key, row, parentRow), row, key, value);
    }

    /** Sets the reference field to the stored record with this number (or to empty). */
    @Override
    public void setItemValueByNumber(String key, String number, int row) {
        DynamicObject target = row < 0 ? dataEntity : rowOf(key, row);
        String ref = target.getDynamicObjectType().getRefEntity(key);
        Object id = null;
        if (number != null && ref != null) {
            for (DynamicObject o : MemStore.rows(ref)) {
                if (number.equals(o.getString("number"))) {
                    id = o.getPkValue();
                    break;
                }
            }
        }
        setValue(key, id, row);
    }

    /** Stand-in member (FormView): while afterCreateNewData runs, set values fire no propertyChanged. */
    public void setCreating(boolean creating) {
        this.creating = creating;
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return collection(entryKey, -1);
    }

    /** The rows from start (inclusive) to end (exclusive), cut to the rows there are. */
    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int start, int end) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int from = Math.max(0, Math.min(start, rows.size()));
        return rows.subList(from, Math.max(from, Math.min(end, rows.size()))).toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        lastEntry = entryKey;
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        int size = getEntryRowCount(entryKey);
        return row != null && row < size ? row : (size > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        lastEntry = entryKey;
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] added = new int[count];
        RowDataEntity[] events = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            applyDefaults(row);
            added[i] = rows.size() - 1;
            row.set("seq", rows.size());
            events[i] = new RowDataEntity(added[i]);
        }
        lastEntry = entryKey;
        if (count > 0) {
            currentRows.put(entryKey, added[count - 1]);
            dataChanged = dataChanged || !init;
            AfterAddRowEventArgs e = new AfterAddRowEventArgs(entryProp(entryKey), events);
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.afterAddRow(e);
            }
        }
        return added;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection c = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            c.remove(sorted[i]);
        }
        for (int i = 0; i < c.size(); i++) {
            c.get(i).set("seq", i + 1);
        }
        currentRows.remove(entryKey);
        dataChanged = dataChanged || !init;
        AfterDeleteRowEventArgs e = new AfterDeleteRowEventArgs(entryProp(entryKey), sorted);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDeleteRow(e);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = dataChanged || !init;
    }

    private IDataEntityProperty entryProp(String entryKey) {
        String parent = parentOf(entryKey);
        DynamicObjectType owner = parent == null ? dataEntity.getDynamicObjectType() : rowType(parent, null);
        return owner.getProperty(entryKey);
    }

    /** The entries of the header: collection-typed properties and collections held. */
    private Set<String> entries() {
        Set<String> keys = new LinkedHashSet<>(subEntries(dataEntity.getDynamicObjectType()));
        for (Map.Entry<String, Object> e : dataEntity.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                keys.add(e.getKey());
            }
        }
        return keys;
    }

    private static Set<String> subEntries(DynamicObjectType type) {
        Set<String> keys = new LinkedHashSet<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p.getPropertyType() == DynamicObjectCollection.class) {
                keys.add(p.getName());
            }
        }
        return keys;
    }

    /** The row type of an entry (of a sub-entry when parent is given). */
    private DynamicObjectType rowType(String entry, String parent) {
        String name = getDataEntityType().getName() + "." + (parent == null ? "" : parent + ".") + entry;
        return EntityMetadataCache.getDataEntityType(name);
    }

    /** The header entry whose rows hold the sub-entry, or null for a header entry (or an unknown key). */
    private String parentOf(String entryKey) {
        if (entries().contains(entryKey)) {
            return null;
        }
        for (String entry : entries()) {
            if (subEntries(rowType(entry, null)).contains(entryKey)) {
                return entry;
            }
        }
        return null;
    }

    /** The rows of an entry; a sub-entry's are those of the parent's row (-1: its current row). */
    private DynamicObjectCollection collection(String entryKey, int parentRow) {
        String parent = parentOf(entryKey);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        int row = parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(parent);
        DynamicObjectCollection parents = collection(parent, -1);
        if (row < 0 || row >= parents.size()) {
            return new DynamicObjectCollection(rowType(entryKey, parent), null);
        }
        return parents.get(row).getDynamicObjectCollection(entryKey);
    }

    /** The entry (or sub-entry) whose row type knows the field, or null. */
    private String entryOf(String key) {
        for (String entry : entries()) {
            DynamicObjectType t = rowType(entry, null);
            if (t.getProperty(key) != null) {
                return entry;
            }
            for (String sub : subEntries(t)) {
                if (rowType(sub, entry).getProperty(key) != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    private DynamicObject rowOf(String key, int row) {
        return rowOf(key, row, -1);
    }

    private DynamicObject rowOf(String key, int row, int parentRow) {
        String entry = entryOf(key);
        entry = entry == null ? lastEntry : entry;
        lastEntry = entry;
        return collection(entry, parentRow).get(row);
    }

    /** The header when it knows the key, else the current row of the entry that knows it (or null). */
    private DynamicObject headerOrCurrentRow(String key) {
        if (dataEntity.getDynamicObjectType().getProperty(key) != null) {
            return dataEntity;
        }
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        int row = getEntryCurrentRowIndex(entry);
        return row < 0 ? null : getEntryEntity(entry).get(row);
    }

    private void set(DynamicObject target, int row, String key, Object value) {
        Object old = target.get(key);
        Object v = convert(target.getDynamicObjectType(), key, value);
        target.set(key, v);
        if (init || creating || same(old, v)) {
            return;
        }
        dataChanged = true;
        ChangeData change = new ChangeData(target, row, old, v);
        PropertyChangedArgs e = new PropertyChangedArgs(target.getDynamicObjectType().getProperty(key),
                new ChangeData[] {change});
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.propertyChanged(e);
        }
    }

    private static Object convert(DynamicObjectType type, String key, Object value) {
        String ref = type.getRefEntity(key);
        if (ref != null && value instanceof Object[]) {
            // a multi-reference field: one row per id, holding the record in fbasedataid
            MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(
                    EntityMetadataCache.getDataEntityType(type.getName() + "." + key), null);
            for (Object id : (Object[]) value) {
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                row.set("fbasedataid", MemStore.load(ref, id));
                rows.add(row);
            }
            return rows;
        }
        if (ref != null && value != null && !(value instanceof DynamicObject)) {
            Long id = toId(value);
            if (id == null || id == 0L) {
                return null;
            }
            DynamicObject o = MemStore.load(ref, id);
            if (o == null) {
                o = new DynamicObject(EntityMetadataCache.getDataEntityType(ref));
                o.set("id", id);
            }
            return o;
        }
        IDataEntityProperty p = type.getProperty(key);
        if (p != null && p.getPropertyType() == BigDecimal.class && value != null && !(value instanceof BigDecimal)) {
            return DynamicObject.toDecimal(value);
        }
        if (p != null && p.getPropertyType() == java.util.Date.class && value instanceof String) {
            return DynamicObject.toDate(value);
        }
        return value;
    }

    private static Long toId(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String s = value.toString().trim();
        return s.matches("-?\\d+") ? Long.valueOf(s) : null;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return a == b || Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue())
                    && !Long.valueOf(0L).equals(((DynamicObject) a).getPkValue());
        }
        return Objects.equals(a, b);
    }
}
