// Stand-in for the host platform: a DataSet grouped by some columns, with aggregates.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final DataSet source;
    private final String[] groupFields;
    /** Each aggregate: {kind, source field, result name}. */
    private final List<String[]> aggregates = new ArrayList<String[]>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet count(String alias) {
        aggregates.add(new String[] {"count", null, alias});
        return this;
    }

    public GroupbyDataSet count() {
        return count("count");
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggregates.add(new String[] {"sum", field, alias});
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        aggregates.add(new String[] {"max", field, alias});
        return this;
    }

    public GroupbyDataSet min(String field, String alias) {
        aggregates.add(new String[] {"min", field, alias});
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] keyIdx = new int[groupFields.length];
        for (int i = 0; i < keyIdx.length; i++) {
            keyIdx[i] = meta.getFieldIndex(groupFields[i]);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<List<Object>, Object[]>();
        for (Object[] r : source.remainingRows()) {
            List<Object> key = new ArrayList<Object>();
            for (int k : keyIdx) {
                key.add(k < 0 ? null : r[k]);
            }
            Object[] acc = groups.get(key);
            if (acc == null) {
                acc = new Object[aggregates.size()];
                groups.put(key, acc);
            }
            for (int a = 0; a < aggregates.size(); a++) {
                String[] ag = aggregates.get(a);
                Object v = ag[1] == null ? null : r[meta.getFieldIndex(ag[1])];
                acc[a] = step(ag[0], acc[a], v);
            }
        }
        List<String> names = new ArrayList<String>(Arrays.asList(groupFields));
        for (String[] ag : aggregates) {
            names.add(ag[2]);
        }
        List<Object[]> out = new ArrayList<Object[]>();
        for (Map.Entry<List<Object>, Object[]> e : groups.entrySet()) {
            Object[] row = new Object[names.size()];
            for (int i = 0; i < groupFields.length; i++) {
                row[i] = e.getKey().get(i);
            }
            System.arraycopy(e.getValue(), 0, row, groupFields.length, aggregates.size());
            out.add(row);
        }
        return new DataSet(names, out);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object step(String kind, Object acc, Object v) {
        if ("count".equals(kind)) {
            return acc == null ? 1 : ((Integer) acc) + 1;
        }
        if (v == null) {
            return acc;
        }
        if ("sum".equals(kind)) {
            BigDecimal b = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
            return acc == null ? b : ((BigDecimal) acc).add(b);
        }
        if (acc == null) {
            return v;
        }
        int c = ((Comparable) acc).compareTo(v);
        return "max".equals(kind) ? (c >= 0 ? acc : v) : (c <= 0 ? acc : v);
    }
}
