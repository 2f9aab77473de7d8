// Stand-in for the host platform: rows read once, in order, with grouping, joining and union.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int next;
    private boolean closed;

    public DataSet(List<String> fieldNames, List<Object[]> rows) {
        this.meta = new RowMeta(fieldNames);
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    List<Object[]> remainingRows() {
        List<Object[]> rest = new ArrayList<Object[]>(rows.subList(Math.min(next, rows.size()), rows.size()));
        next = rows.size();
        return rest;
    }

    @Override
    public boolean hasNext() {
        return !closed && next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        closed = true;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public DataSet copy() {
        return new DataSet(Arrays.asList(meta.getFieldNames()), new ArrayList<Object[]>(rows.subList(Math.min(next, rows.size()), rows.size())));
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields == null ? new String[0] : groupFields);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, JoinDataSet.INNER);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, JoinDataSet.LEFT);
    }

    /** This data set's rows followed by the other's (columns taken by position). */
    public DataSet union(DataSet other) {
        List<Object[]> all = remainingRows();
        all.addAll(other.remainingRows());
        return new DataSet(Arrays.asList(meta.getFieldNames()), all);
    }

    public DataSet union(DataSet[] others) {
        DataSet result = this;
        for (DataSet o : others) {
            result = result.union(o);
        }
        return result;
    }

    /** The remaining rows that satisfy the condition (a filter expression such as "a = 1 and (b = 'x' or c > 2)"). */
    public DataSet filter(String expression) {
        kd.bos.orm.query.QFilter condition = kd.bos.orm.query.QFilter.of(expression);
        List<Object[]> kept = new ArrayList<Object[]>();
        for (final Object[] r : remainingRows()) {
            boolean ok = condition.test(new kd.bos.orm.query.QFilter.ValueSource() {
                @Override
                public List<Object> values(String property) {
                    int i = meta.getFieldIndex(property);
                    List<Object> v = new ArrayList<Object>();
                    v.add(i < 0 ? null : r[i]);
                    return v;
                }
            });
            if (ok) {
                kept.add(r);
            }
        }
        return new DataSet(Arrays.asList(meta.getFieldNames()), kept);
    }

    /** The remaining rows with the selected columns ("field" or "field alias"). */
    public DataSet select(String[] fields) {
        List<Object[]> out = new ArrayList<Object[]>();
        int[] idx = new int[fields.length];
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < fields.length; i++) {
            String[] w = fields[i].trim().split("\\s+");
            idx[i] = meta.getFieldIndex(w[0]);
            names.add(w[w.length - 1]);
        }
        for (Object[] r : remainingRows()) {
            Object[] o = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                o[i] = idx[i] < 0 ? null : r[idx[i]];
            }
            out.add(o);
        }
        return new DataSet(names, out);
    }
}
