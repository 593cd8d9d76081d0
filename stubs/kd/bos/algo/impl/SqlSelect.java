// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * The SQL of DataSet.executeSql: "select item, ... [from anything] [group by expr, ...]".
 * An item is "expr [as alias]"; expr has field names, numbers, ( ), + - * / and sum(expr).
 * With sum(...) or group by, rows are grouped (one group of all rows when there is no group by):
 * sum adds the non-null values of its group, plain fields take the group's first row.
 */
final class SqlSelect {

    private SqlSelect() {
    }

    static MemDataSet run(RowMeta meta, List<Object[]> rows, String sql) {
        String text = sql.trim();
        if (!startsWithWord(text, 0, "select")) {
            throw new IllegalArgumentException("executeSql: only select is supported: " + sql);
        }
        int fromAt = findWord(text, "from");
        int groupAt = findWord(text, "group");
        int selectEnd = fromAt >= 0 ? fromAt : (groupAt >= 0 ? groupAt : text.length());
        List<String> itemTexts = splitTopLevel(text.substring("select".length(), selectEnd));
        List<Node> groupBy = new ArrayList<>();
        if (groupAt >= 0) {
            String rest = text.substring(groupAt + "group".length()).trim();
            if (!startsWithWord(rest, 0, "by")) {
                throw new IllegalArgumentException("executeSql: 'group' without 'by': " + sql);
            }
            for (String g : splitTopLevel(rest.substring(2))) {
                groupBy.add(new Parser(g, meta).parseAll());
            }
        }
        String[] names = new String[itemTexts.size()];
        Node[] items = new Node[itemTexts.size()];
        boolean aggregate = groupAt >= 0;
        for (int i = 0; i < items.length; i++) {
            String item = itemTexts.get(i).trim();
            int asAt = findWord(item, "as");
            String expr = asAt >= 0 ? item.substring(0, asAt).trim() : item;
            names[i] = asAt >= 0 ? item.substring(asAt + 2).trim() : expr;
            Parser p = new Parser(expr, meta);
            items[i] = p.parseAll();
            aggregate |= p.sawSum;
        }
        List<Object[]> out = new ArrayList<>();
        if (!aggregate) {
            for (Object[] row : rows) {
                out.add(evalItems(items, row, null));
            }
        } else {
            Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
            for (Object[] row : rows) {
                List<Object> key = new ArrayList<>();
                for (Node g : groupBy) {
                    key.add(MemDataSet.keyOf(g.eval(row, null)));
                }
                List<Object[]> group = groups.get(key);
                if (group == null) {
                    group = new ArrayList<>();
                    groups.put(key, group);
                }
                group.add(row);
            }
            if (groupBy.isEmpty() && groups.isEmpty()) {
                groups.put(new ArrayList<Object>(), new ArrayList<Object[]>());
            }
            for (List<Object[]> group : groups.values()) {
                Object[] first = group.isEmpty() ? new Object[meta.getFieldNames().length] : group.get(0);
                out.add(evalItems(items, first, group));
            }
        }
        return new MemDataSet(names, out);
    }

    private static Object[] evalItems(Node[] items, Object[] row, List<Object[]> group) {
        Object[] values = new Object[items.length];
        for (int i = 0; i < items.length; i++) {
            values[i] = items[i].eval(row, group);
        }
        return values;
    }

    /** Index of the keyword at top level (outside parentheses, as a whole word), or -1. */
    private static int findWord(String s, String word) {
        for (int i : topLevel(s)) {
            if (startsWithWord(s, i, word) && (i == 0 || !isNamePart(s.charAt(i - 1)))) {
                return i;
            }
        }
        return -1;
    }

    /** The indexes of the characters outside parentheses. */
    private static List<Integer> topLevel(String s) {
        List<Integer> at = new ArrayList<>();
        int depth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(' || c == ')') {
                depth += c == '(' ? 1 : -1;
            } else if (depth == 0) {
                at.add(i);
            }
        }
        return at;
    }

    private static boolean startsWithWord(String s, int at, String word) {
        int end = at + word.length();
        return s.regionMatches(true, at, word, 0, word.length())
                && (end == s.length() || !isNamePart(s.charAt(end)));
    }

    private static boolean isNamePart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }

    /** Splits on commas at top level; blank parts are left out. */
    private static List<String> splitTopLevel(String s) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i : topLevel(s)) {
            if (s.charAt(i) == ',') {
                addPart(parts, s.substring(start, i));
                start = i + 1;
            }
        }
        addPart(parts, s.substring(start));
        return parts;
    }

    private static void addPart(List<String> parts, String part) {
        if (!part.trim().isEmpty()) {
            parts.add(part.trim());
        }
    }

    /** An expression: evaluated on a row; sum(...) works on the row's group. */
    private interface Node {
        Object eval(Object[] row, List<Object[]> group);
    }

    /** Recursive descent: expr := term (+|- term)*, term := factor (*|/ factor)*. */
    private static final class Parser {
        private final String s;
        private final RowMeta meta;
        private int i;
        private boolean sawSum;
        private boolean inSum;

        Parser(String s, RowMeta meta) {
            this.s = s;
            this.meta = meta;
        }

        Node parseAll() {
            Node n = expr(true);
            skipSpace();
            if (i < s.length()) {
                throw error("unexpected '" + s.substring(i) + "'");
            }
            return n;
        }

        /** sums: terms joined by + and -; else a term: factors joined by * and /. */
        private Node expr(boolean sums) {
            String ops = sums ? "+-" : "*/";
            Node left = sums ? expr(false) : factor();
            while (true) {
                skipSpace();
                if (i >= s.length() || ops.indexOf(s.charAt(i)) < 0) {
                    return left;
                }
                char op = s.charAt(i++);
                left = arith(op, left, sums ? expr(false) : factor());
            }
        }

        private Node factor() {
            skipSpace();
            if (i >= s.length()) {
                throw error("expression ends too early");
            }
            char c = s.charAt(i);
            if (c == '(') {
                i++;
                Node n = expr(true);
                expect(')');
                return n;
            }
            if (Character.isDigit(c)) {
                int start = i;
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                String num = s.substring(start, i);
                Object value = num.indexOf('.') >= 0 ? (Object) new BigDecimal(num) : (Object) Long.valueOf(num);
                return (row, group) -> value;
            }
            int start = i;
            while (i < s.length() && isNamePart(s.charAt(i))) {
                i++;
            }
            if (start == i) {
                throw error("unexpected '" + c + "'");
            }
            String name = s.substring(start, i);
            skipSpace();
            if (i < s.length() && s.charAt(i) == '(') {
                return function(name);
            }
            int idx = MemDataSet.index(meta, name);
            return (row, group) -> row[idx];
        }

        private Node function(String name) {
            if (!"sum".equalsIgnoreCase(name)) {
                throw error("function " + name + " is not supported");
            }
            if (inSum) {
                throw error("sum inside sum");
            }
            i++;
            inSum = true;
            Node inner = expr(true);
            inSum = false;
            expect(')');
            sawSum = true;
            return (row, group) -> {
                Object total = null;
                for (Object[] r : group) {
                    Object v = inner.eval(r, group);
                    if (v != null) {
                        total = total == null ? v : calc('+', total, v);
                    }
                }
                return total;
            };
        }

        private void expect(char c) {
            skipSpace();
            if (i >= s.length() || s.charAt(i) != c) {
                throw error("'" + c + "' expected");
            }
            i++;
        }

        private void skipSpace() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("executeSql: " + what + " in '" + s + "'");
        }
    }

    private static Node arith(char op, Node left, Node right) {
        return (row, group) -> {
            Object a = left.eval(row, group);
            Object b = right.eval(row, group);
            return a == null || b == null ? null : calc(op, a, b);
        };
    }

    /** a op b: whole numbers stay Long (except for /), other numbers become BigDecimal. */
    private static Object calc(char op, Object a, Object b) {
        if (integral(a) && integral(b) && op != '/') {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            return op == '+' ? x + y : op == '-' ? x - y : x * y;
        }
        BigDecimal x = DynamicObject.toDecimal(a);
        BigDecimal y = DynamicObject.toDecimal(b);
        return op == '+' ? x.add(y) : op == '-' ? x.subtract(y) : op == '*' ? x.multiply(y)
                : x.divide(y, MathContext.DECIMAL128);
    }

    private static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }
}
