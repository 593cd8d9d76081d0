// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

/**
 * A condition on a property path, with and/or nests (and binds tighter than or, each nest is
 * one parenthesised unit). Evaluated in memory: a path through an entry matches when any entry row
 * matches. A missing value equals "", 0 and "0" (the platform's stored defaults, "0" an unticked box).
 * Stand-in members (for the other stubs): {@link #test(DynamicObject)}, {@link #test(Function)},
 * {@link #values(DynamicObject, String)}, {@link #paths()}.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String equals = "=";
    private static final Pattern TERM = Pattern.compile(
            "^\\s*([\\w.]+)\\s*(>=|<=|!=|<>|=|>|<|(?i:\\s+not\\s+like\\s+|\\s+like\\s+|\\s+not\\s+in\\s+|\\s+in\\s+|\\s+is\\s+not\\s+null|\\s+is\\s+null))\\s*(.*?)\\s*$");
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    /** Parses {@code "a=? and b.c>=? or 1!=1"}; {@code ?} takes the next parameter, literals are numbers or 'texts'. */
    public static QFilter of(String expression, Object... params) {
        String[] parts = expression.trim().split("(?i)\\s+(?=(and|or)\\s)");
        QFilter first = null;
        int p = 0;
        for (String part : parts) {
            String op = "and";
            String term = part.trim();
            String low = term.toLowerCase();
            if (first != null && (low.startsWith("and ") || low.startsWith("or "))) {
                op = low.startsWith("and ") ? "and" : "or";
                term = term.substring(op.length()).trim();
            }
            Matcher m = TERM.matcher(term);
            if (!m.matches()) {
                throw new IllegalArgumentException("cannot read filter: " + expression);
            }
            String cp = m.group(2).trim();
            Object v = null;
            String lit = m.group(3);
            if ("?".equals(lit)) {
                v = params[p++];
            } else if (lit.startsWith("'") && lit.endsWith("'") && lit.length() > 1) {
                v = lit.substring(1, lit.length() - 1);
            } else if (!lit.isEmpty()) {
                v = new BigDecimal(lit);
            }
            QFilter q = new QFilter(m.group(1), cp, v);
            if (first == null) {
                first = q;
            } else {
                first.nests.add(new Object[]{op, q});
            }
        }
        return first;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** Every property path named by this filter and its nests (constants left out). */
    public List<String> paths() {
        List<String> out = new ArrayList<>();
        if (!isConstant()) {
            out.add(property);
        }
        for (Object[] n : nests) {
            out.addAll(((QFilter) n[1]).paths());
        }
        return out;
    }

    private boolean isConstant() {
        return property.matches("-?\\d+(\\.\\d+)?");
    }

    /** Whether a record matches (paths through entries: any row). */
    public boolean test(DynamicObject record) {
        return test(path -> values(record, path));
    }

    /** Whether the values that {@code valuesOf} gives for each path match. */
    public boolean test(Function<String, List<Object>> valuesOf) {
        boolean result = false;
        boolean group = testSelf(valuesOf);
        for (Object[] n : nests) {
            boolean v = ((QFilter) n[1]).test(valuesOf);
            if ("and".equals(n[0])) {
                group = group && v;
            } else {
                result = result || group;
                group = v;
            }
        }
        return result || group;
    }

    private boolean testSelf(Function<String, List<Object>> valuesOf) {
        List<Object> vs = isConstant() ? Collections.singletonList(new BigDecimal(property)) : valuesOf.apply(property);
        for (Object v : vs) {
            if (matches(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object v) {
        v = norm(v);
        switch (cp) {
            case "=":
                return eq(v, value);
            case "!=":
            case "<>":
                return !eq(v, value);
            case ">":
                return cmp(v, value) > 0;
            case ">=":
                return cmp(v, value) >= 0;
            case "<":
                return cmp(v, value) < 0 && v != null;
            case "<=":
                return cmp(v, value) <= 0 && v != null;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null && !"".equals(v);
            case "like":
                return like(v);
            case "not like":
                return !like(v);
            default:
                throw new IllegalArgumentException("compare operator not known: " + cp);
        }
    }

    private boolean in(Object v) {
        Object vals = value;
        if (vals instanceof Collection) {
            vals = ((Collection<?>) vals).toArray();
        }
        if (vals != null && vals.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(vals); i++) {
                if (eq(v, Array.get(vals, i))) {
                    return true;
                }
            }
            return false;
        }
        return eq(v, vals);
    }

    private boolean like(Object v) {
        if (v == null || value == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : value.toString().toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(v.toString()).matches();
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }

    /** Equality as the stored values compare: numbers by value, dates by time, missing = "" = 0 = "0". */
    public static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            Object o = a == null ? b : a;
            return o == null || "".equals(o) || "0".equals(o) || (o instanceof Number && BigDecimal.ZERO.compareTo(num(o)) == 0);
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = date(a);
            Date y = date(b);
            return x != null && y != null && x.getTime() == y.getTime();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = num(a);
            BigDecimal y = num(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }

    /** Order of two values (null first); numbers, dates and texts. */
    public static int cmp(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = date(a);
            Date y = date(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = num(a);
            BigDecimal y = num(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal num(Object o) {
        try {
            return DynamicObject.toDecimal(o);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Date date(Object o) {
        try {
            return DynamicObject.toDate(o);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean bool(Object o) {
        String s = o.toString();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    /** The values at a path of a record, one per entry row when the path goes through an entry. */
    public static List<Object> values(DynamicObject record, String path) {
        List<Object> out = new ArrayList<>();
        collect(record, path, out);
        return out;
    }

    private static void collect(DynamicObject o, String path, List<Object> out) {
        if (o == null) {
            out.add(null);
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0 || o.values().containsKey(path)) {
            out.add(o.get(path));
            return;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object v = o.get(head);
        if (v instanceof DynamicObjectCollection) {
            if (((DynamicObjectCollection) v).isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : (DynamicObjectCollection) v) {
                collect(row, rest, out);
            }
        } else if (v instanceof DynamicObject) {
            collect((DynamicObject) v, rest, out);
        } else {
            out.add(o.get(path));
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
