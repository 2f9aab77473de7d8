// Stand-in for the host platform: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        int i = meta.getFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("no column " + name + " in the data set");
        }
        return values[i];
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(new BigDecimal(v.toString().trim()).longValue());
    }

    public Integer getInteger(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(new BigDecimal(v.toString().trim()).intValue());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString().trim());
    }

    public Boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Date ? (Date) v : null;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
