// Stand-in for the host platform: two DataSets joined on equal columns.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {

    static final int INNER = 0;
    static final int LEFT = 1;

    private final DataSet left;
    private final DataSet right;
    private final int kind;
    private final List<String[]> on = new ArrayList<String[]>();
    private String[] select;

    JoinDataSet(DataSet left, DataSet right, int kind) {
        this.left = left;
        this.right = right;
        this.kind = kind;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.select = fields;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        List<String> all = new ArrayList<String>();
        for (String f : leftFields) {
            all.add(f);
        }
        for (String f : rightFields) {
            all.add(f);
        }
        this.select = all.toArray(new String[0]);
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        List<Object[]> lrows = left.remainingRows();
        List<Object[]> rrows = right.remainingRows();
        String[] names = select;
        if (names == null) {
            List<String> all = new ArrayList<String>();
            for (String n : lm.getFieldNames()) {
                all.add(n);
            }
            for (String n : rm.getFieldNames()) {
                all.add(n);
            }
            names = all.toArray(new String[0]);
        }
        List<Object[]> out = new ArrayList<Object[]>();
        for (Object[] l : lrows) {
            boolean matched = false;
            for (Object[] r : rrows) {
                if (matches(lm, l, rm, r)) {
                    matched = true;
                    out.add(pick(names, lm, l, rm, r));
                }
            }
            if (!matched && kind == LEFT) {
                out.add(pick(names, lm, l, rm, null));
            }
        }
        List<String> outNames = new ArrayList<String>();
        for (String n : names) {
            String[] w = n.trim().split("\\s+");
            outNames.add(w[w.length - 1]);
        }
        return new DataSet(outNames, out);
    }

    private boolean matches(RowMeta lm, Object[] l, RowMeta rm, Object[] r) {
        for (String[] c : on) {
            Object a = l[lm.getFieldIndex(c[0])];
            Object b = r[rm.getFieldIndex(c[1])];
            if (a == null || b == null) {
                return false;
            }
            if (a instanceof Number && b instanceof Number) {
                if (((Number) a).longValue() != ((Number) b).longValue()) {
                    return false;
                }
            } else if (!a.toString().equals(b.toString())) {
                return false;
            }
        }
        return true;
    }

    private static Object[] pick(String[] names, RowMeta lm, Object[] l, RowMeta rm, Object[] r) {
        Object[] row = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            String f = names[i].trim().split("\\s+")[0];
            int li = lm.getFieldIndex(f);
            if (li >= 0) {
                row[i] = l[li];
            } else if (r != null) {
                int ri = rm.getFieldIndex(f);
                row[i] = ri < 0 ? null : r[ri];
            }
        }
        return row;
    }
}
