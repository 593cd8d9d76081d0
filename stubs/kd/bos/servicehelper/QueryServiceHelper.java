// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.MemStore;
import kd.bos.orm.query.QFilter;

/**
 * Queries on the in-memory store. The select list takes dotted paths, {@code x as y} aliases,
 * constants ('text' or numbers) and sum(path) (which folds all rows into one; a plain path then
 * gives its first non-null value).
 * A query whose select, filter or order names an entry field gives one row per entry row (a
 * record with no rows in that entry gives one row with nulls). References read as their id. A field
 * the stored record never got reads as its stored default (registry {@code entity.<e>.defaults}), as
 * loads read it.
 * Rows are DynamicObjects whose property names are the selected names (alias, or path as written);
 * a dotted name that was not selected cannot be read from a row.
 * {@code entry.*} selects every property of the entry's rows, each named {@code entry.<property>}.
 */
public class QueryServiceHelper {
    private static final Pattern AGG = Pattern.compile("(?i)sum\\s*\\(\\s*(.*?)\\s*\\)");

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBys) {
        return query(entity, select, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBys, int top) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = run(entity, select, filters, orderBys, top, names);
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Object[] r : rows) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < names.size(); i++) {
                o.set(names.get(i), r[i]);
            }
            o.setQueryRow();
            out.add(o);
        }
        return out;
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection c = query(entity, select, filters, null, -1);
        return c.isEmpty() ? null : c.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !run(entity, "id", filters, null, 1, new ArrayList<>()).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBys, int top) {
        LinkedHashSet<Object> ids = new LinkedHashSet<>();
        for (Object[] r : run(entity, "id", filters, orderBys, -1, new ArrayList<>())) {
            if (top >= 0 && ids.size() >= top) {
                break;
            }
            ids.add(r[0]);
        }
        return new ArrayList<>(ids);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entity, select, filters, orderBys, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBys, int top) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = run(entity, select, filters, orderBys, top, names);
        return new MemDataSet(names.toArray(new String[0]), rows);
    }

    /** The matching records of an entity (stored objects, not copies), ordered. Used by BusinessDataServiceHelper. */
    static List<DynamicObject> records(String entity, QFilter[] filters, String orderBys) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject r : MemStore.rows(entity)) {
            if (matches(filters, path -> QFilter.values(r, path))) {
                out.add(r);
            }
        }
        sort(out, orderBy(orderBys), (r, path) -> r.get(path));
        return out;
    }

    /** Sorts by the {path, asc|desc} pairs, comparing values as filters do. */
    private static <T> void sort(List<T> list, List<String[]> order, BiFunction<T, String, Object> valueOf) {
        list.sort((a, b) -> {
            for (String[] o : order) {
                int c = QFilter.cmp(valueOf.apply(a, o[0]), valueOf.apply(b, o[0]));
                if (c != 0) {
                    return "desc".equals(o[1]) ? -c : c;
                }
            }
            return 0;
        });
    }

    private static boolean matches(QFilter[] filters, java.util.function.Function<String, List<Object>> valuesOf) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(valuesOf)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** One selected column: name, and either a path, a constant, or the sum over a path. */
    private static final class Col {
        String name;
        String path;
        Object constant;
        boolean sum;
    }

    private static List<Object[]> run(String entity, String select, QFilter[] filters, String orderBys, int top, List<String> names) {
        List<Col> cols = star(entity, columns(select));
        List<String> paths = new ArrayList<>();
        for (Col c : cols) {
            names.add(c.name);
            if (c.path != null) {
                paths.add(c.path);
            }
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.addAll(f.paths());
                }
            }
        }
        List<String[]> order = orderBy(orderBys);
        for (String[] o : order) {
            Col c = find(cols, o[0]);
            o[0] = c != null && c.path != null ? c.path : o[0];
            paths.add(o[0]);
        }
        List<String> entries = entryPrefixes(entity, paths);
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        for (DynamicObject r : MemStore.rows(entity)) {
            for (Map<String, DynamicObject> ctx : expand(r, entries)) {
                if (matches(filters, path -> Collections.singletonList(value(ctx, entries, path)))) {
                    ctxs.add(ctx);
                }
            }
        }
        sort(ctxs, order, (ctx, path) -> value(ctx, entries, path));
        List<Object[]> rows = new ArrayList<>();
        boolean aggregate = false;
        for (Col c : cols) {
            aggregate |= c.sum;
        }
        if (aggregate) {
            rows.add(fold(cols, ctxs, entries));
            return rows;
        }
        for (Map<String, DynamicObject> ctx : ctxs) {
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            Object[] row = new Object[cols.size()];
            for (int i = 0; i < cols.size(); i++) {
                Col c = cols.get(i);
                row[i] = c.path == null ? c.constant : value(ctx, entries, c.path);
            }
            rows.add(row);
        }
        return rows;
    }

    private static Object[] fold(List<Col> cols, List<Map<String, DynamicObject>> ctxs, List<String> entries) {
        Object[] row = new Object[cols.size()];
        for (int i = 0; i < cols.size(); i++) {
            Col c = cols.get(i);
            if (c.path == null) {
                row[i] = c.constant;
                continue;
            }
            BigDecimal sum = null;
            Object first = null;
            for (Map<String, DynamicObject> ctx : ctxs) {
                Object v = value(ctx, entries, c.path);
                if (v != null && c.sum) {
                    BigDecimal d = DynamicObject.toDecimal(v);
                    sum = sum == null ? d : sum.add(d);
                } else if (v != null && first == null) {
                    first = v;
                }
            }
            row[i] = c.sum ? sum : first;
        }
        return row;
    }

    private static Col find(List<Col> cols, String name) {
        for (Col c : cols) {
            if (c.name.equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    /** Replaces each {@code entry.*} column by one column per property of the entry's rows. */
    private static List<Col> star(String entity, List<Col> cols) {
        List<Col> out = new ArrayList<>();
        for (Col c : cols) {
            if (c.path == null || c.sum || !c.path.endsWith(".*")) {
                out.add(c);
                continue;
            }
            String entry = c.path.substring(0, c.path.length() - 2);
            for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity + "." + entry).getProperties()) {
                Col one = new Col();
                one.path = entry + "." + p.getName();
                one.name = one.path;
                out.add(one);
            }
        }
        return out;
    }

    private static List<Col> columns(String select) {
        List<Col> cols = new ArrayList<>();
        if (select == null || select.trim().isEmpty()) {
            select = "id";
        }
        for (String item : splitTop(select)) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            Col c = new Col();
            String[] exprAndAlias = item.split("(?i)\\s+as\\s+");
            String expr = exprAndAlias[0].trim();
            c.name = exprAndAlias.length > 1 ? exprAndAlias[1].trim() : expr;
            Matcher m = AGG.matcher(expr);
            if (m.matches()) {
                c.sum = true;
                c.path = m.group(1);
            } else if (expr.startsWith("'") && expr.endsWith("'") && expr.length() > 1) {
                c.constant = expr.substring(1, expr.length() - 1);
            } else if (expr.matches("-?\\d+(\\.\\d+)?")) {
                c.constant = expr.contains(".") ? new BigDecimal(expr) : (Object) Long.valueOf(expr);
            } else {
                c.path = expr;
            }
            cols.add(c);
        }
        return cols;
    }

    private static List<String> splitTop(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            } else if (ch == ',' && depth == 0) {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        out.add(s.substring(start));
        return out;
    }

    /** "a desc, b" as {path, asc|desc} pairs. */
    static List<String[]> orderBy(String orderBys) {
        List<String[]> out = new ArrayList<>();
        if (orderBys != null) {
            for (String item : orderBys.split(",")) {
                String[] w = item.trim().split("\\s+");
                if (!w[0].isEmpty()) {
                    out.add(new String[]{w[0], w.length > 1 ? w[1].toLowerCase() : "asc"});
                }
            }
        }
        return out;
    }

    /** The entry prefixes (e.g. "entryentity", "entryentity.subentry") that the paths go through, shallow first. */
    private static List<String> entryPrefixes(String entity, List<String> paths) {
        List<String> out = new ArrayList<>();
        for (String path : paths) {
            String[] seg = path.split("\\.");
            String typeName = entity;
            String prefix = "";
            for (int i = 0; i < seg.length - 1; i++) {
                IDataEntityProperty p = EntityMetadataCache.getDataEntityType(typeName).getProperty(seg[i]);
                if (p == null || p.getPropertyType() != DynamicObjectCollection.class) {
                    break;
                }
                prefix = prefix.isEmpty() ? seg[i] : prefix + "." + seg[i];
                typeName = typeName + "." + seg[i];
                if (!out.contains(prefix)) {
                    out.add(prefix);
                }
            }
        }
        out.sort((a, b) -> a.split("\\.").length - b.split("\\.").length);
        return out;
    }

    /** One context (prefix -> entry row, "" -> record) per combination of rows of the named entries. */
    private static List<Map<String, DynamicObject>> expand(DynamicObject record, List<String> entries) {
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        Map<String, DynamicObject> first = new LinkedHashMap<>();
        first.put("", record);
        ctxs.add(first);
        for (String prefix : entries) {
            int dot = prefix.lastIndexOf('.');
            String parentKey = dot < 0 ? "" : prefix.substring(0, dot);
            String name = prefix.substring(dot + 1);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : ctxs) {
                DynamicObject owner = ctx.get(parentKey);
                Object v = owner == null ? null : owner.values().get(name);
                List<DynamicObject> rows = v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
                if (rows == null || rows.isEmpty()) {
                    Map<String, DynamicObject> c = new LinkedHashMap<>(ctx);
                    c.put(prefix, null);
                    next.add(c);
                } else {
                    for (DynamicObject row : rows) {
                        Map<String, DynamicObject> c = new LinkedHashMap<>(ctx);
                        c.put(prefix, row);
                        next.add(c);
                    }
                }
            }
            ctxs = next;
        }
        return ctxs;
    }

    /** The value at a path in a context: read on the deepest named entry row it goes through. */
    private static Object value(Map<String, DynamicObject> ctx, List<String> entries, String path) {
        DynamicObject on = ctx.get("");
        String rest = path;
        for (int i = entries.size() - 1; i >= 0; i--) {
            String prefix = entries.get(i);
            if (path.startsWith(prefix + ".")) {
                on = ctx.get(prefix);
                rest = path.substring(prefix.length() + 1);
                break;
            }
        }
        if (on == null) {
            return null;
        }
        Object v = on.get(rest);
        if (v == null && !on.values().containsKey(rest)) {
            v = BusinessDataServiceHelper.withDefaults(new DynamicObject(on.getDynamicObjectType())).get(rest);
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }
}
