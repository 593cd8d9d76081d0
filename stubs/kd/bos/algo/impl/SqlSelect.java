// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;

/**
 * The SQL of DataSet.executeSql: "select item, ... [from anything] [group by expr, ...]".
 * An item is "expr [as alias]"; expr has field names, numbers, 'text', ( ), + - * / and sum(expr).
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

    /** Index of the keyword at top level (outside quotes and parentheses, as a whole word), or -1. */
    private static int findWord(String s, String word) {
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && startsWithWord(s, i, word)
                    && (i == 0 || !isNamePart(s.charAt(i - 1)))) {
                return i;
            }
        }
        return -1;
    }

    private static boolean startsWithWord(String s, int at, String word) {
        int end = at + word.length();
        return s.regionMatches(true, at, word, 0, word.length())
                && (end == s.length() || !isNamePart(s.charAt(end)));
    }

    private static boolean isNamePart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }

    /** Splits on commas at top level. */
    private static List<String> splitTopLevel(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        List<String> result = new ArrayList<>();
        for (String p : parts) {
            if (!p.trim().isEmpty()) {
                result.add(p.trim());
            }
        }
        return result;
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
            Node n = expr();
            skipSpace();
            if (i < s.length()) {
                throw error("unexpected '" + s.substring(i) + "'");
            }
            return n;
        }

        private Node expr() {
            Node left = term();
            while (true) {
                skipSpace();
                if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
                    left = arith(s.charAt(i++), left, term());
                } else {
                    return left;
                }
            }
        }

        private Node term() {
            Node left = factor();
            while (true) {
                skipSpace();
                if (i < s.length() && (s.charAt(i) == '*' || s.charAt(i) == '/')) {
                    left = arith(s.charAt(i++), left, factor());
                } else {
                    return left;
                }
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
                Node n = expr();
                expect(')');
                return n;
            }
            if (c == '-') {
                i++;
                return arith('-', constant(0L), factor());
            }
            if (c == '\'') {
                int end = s.indexOf('\'', i + 1);
                if (end < 0) {
                    throw error("unclosed quote");
                }
                String text = s.substring(i + 1, end);
                i = end + 1;
                return constant(text);
            }
            if (Character.isDigit(c)) {
                int start = i;
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                String num = s.substring(start, i);
                if (num.indexOf('.') >= 0) {
                    return constant(new BigDecimal(num));
                }
                long v = Long.parseLong(num);
                return constant(v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (Object) (int) v : (Object) v);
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
            if ("null".equalsIgnoreCase(name)) {
                return constant(null);
            }
            final int idx = MemDataSet.index(meta, name);
            return new Node() {
                @Override
                public Object eval(Object[] row, List<Object[]> group) {
                    return row[idx];
                }
            };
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
            final Node inner = expr();
            inSum = false;
            expect(')');
            sawSum = true;
            return new Node() {
                @Override
                public Object eval(Object[] row, List<Object[]> group) {
                    Object total = null;
                    for (Object[] r : group) {
                        Object v = inner.eval(r, group);
                        if (v != null) {
                            total = total == null ? v : add(total, v);
                        }
                    }
                    return total;
                }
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

    private static Node constant(final Object value) {
        return new Node() {
            @Override
            public Object eval(Object[] row, List<Object[]> group) {
                return value;
            }
        };
    }

    private static Node arith(final char op, final Node left, final Node right) {
        return new Node() {
            @Override
            public Object eval(Object[] row, List<Object[]> group) {
                Object a = left.eval(row, group);
                Object b = right.eval(row, group);
                if (a == null || b == null) {
                    return null;
                }
                if (op == '+') {
                    return add(a, b);
                }
                if (integral(a) && integral(b) && op != '/') {
                    long x = ((Number) a).longValue();
                    long y = ((Number) b).longValue();
                    return op == '-' ? x - y : x * y;
                }
                BigDecimal x = MemDataSet.toBigDecimal(a);
                BigDecimal y = MemDataSet.toBigDecimal(b);
                if (op == '-') {
                    return x.subtract(y);
                }
                if (op == '*') {
                    return x.multiply(y);
                }
                return x.divide(y, MathContext.DECIMAL128);
            }
        };
    }

    /** a + b: whole numbers stay Long, other numbers become BigDecimal. */
    private static Object add(Object a, Object b) {
        if (integral(a) && integral(b)) {
            return ((Number) a).longValue() + ((Number) b).longValue();
        }
        return MemDataSet.toBigDecimal(a).add(MemDataSet.toBigDecimal(b));
    }

    private static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }
}
