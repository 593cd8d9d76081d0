// Stand-in for the platform (kd.bos): plain in-memory version for running the module's code.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** A data set over rows held in a list; each row is an Object[] in the order of the field names. */
public class MemDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    public MemDataSet(String[] fieldNames, List<Object[]> rows) {
        this.meta = new RowMeta(fieldNames);
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException("no more rows in the data set");
        }
        return new MemRow(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return MemDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return MemDataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        rows.clear();
        pos = 0;
    }

    @Override
    public DataSet executeSql(String sql) {
        return SqlSelect.run(meta, take(), sql);
    }

    @Override
    public DataSet union(DataSet... dataSets) {
        int width = meta.getFieldNames().length;
        List<Object[]> all = take();
        for (DataSet other : dataSets) {
            if (other.getRowMeta().getFieldNames().length != width) {
                throw new IllegalArgumentException("union: the data sets have different numbers of fields");
            }
            while (other.hasNext()) {
                Row row = other.next();
                Object[] values = new Object[width];
                for (int i = 0; i < width; i++) {
                    values[i] = row.get(i);
                }
                all.add(values);
            }
        }
        return new MemDataSet(meta.getFieldNames(), all);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<Object[]> all = take();
        Comparator<Object[]> order = null;
        for (String spec : fields) {
            String[] parts = spec.trim().split("\\s+");
            final int idx = index(meta, parts[0]);
            final boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> one = new Comparator<Object[]>() {
                @Override
                public int compare(Object[] a, Object[] b) {
                    int c = QFilter.cmp(a[idx], b[idx]);
                    return desc ? -c : c;
                }
            };
            order = order == null ? one : order.thenComparing(one);
        }
        if (order != null) {
            Collections.sort(all, order);
        }
        return new MemDataSet(meta.getFieldNames(), all);
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] row : take()) {
            List<Object> key = new ArrayList<>();
            for (Object v : row) {
                key.add(keyOf(v));
            }
            if (!seen.containsKey(key)) {
                seen.put(key, row);
            }
        }
        return new MemDataSet(meta.getFieldNames(), new ArrayList<>(seen.values()));
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        final String[] names = new String[fields.length];
        final int[] idx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            idx[i] = index(meta, fields[i]);
            names[i] = meta.getFieldNames()[idx[i]];
        }
        final List<Object[]> all = take();
        return new GroupbyDataSet() {
            @Override
            public DataSet finish() {
                List<Object[]> projected = new ArrayList<>();
                for (Object[] row : all) {
                    Object[] values = new Object[idx.length];
                    for (int i = 0; i < idx.length; i++) {
                        values[i] = row[idx[i]];
                    }
                    projected.add(values);
                }
                return new MemDataSet(names, projected).distinct();
            }
        };
    }

    /** The rows not read yet; this data set is consumed. */
    private List<Object[]> take() {
        List<Object[]> rest = new ArrayList<>(rows.subList(pos, rows.size()));
        pos = rows.size();
        return rest;
    }

    static int index(RowMeta meta, String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("field '" + field + "' is not in the data set "
                    + Arrays.toString(meta.getFieldNames()));
        }
        return i;
    }

    /** A value for equality in group by / distinct: numbers by value (0.3 = 0.30, 6 = 6L), dates by time. */
    static Object keyOf(Object v) {
        if (v instanceof Number) {
            BigDecimal d = DynamicObject.toDecimal(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    /** A row: values looked up by field name (case-insensitive) or index, converted on read. */
    static final class MemRow implements Row {

        private final RowMeta meta;
        private final Object[] values;

        MemRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            return values[index(meta, field)];
        }

        @Override
        public Long getLong(String field) {
            BigDecimal d = DynamicObject.toDecimal(get(field));
            return d == null ? null : d.longValue();
        }

        @Override
        public Date getDate(String field) {
            return DynamicObject.toDate(get(field));
        }
    }
}
