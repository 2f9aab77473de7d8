// Stand-in for the host platform: builds SQL text with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<Object>();

    public SqlBuilder append(String text, Object... args) {
        sql.append(text);
        if (args != null) {
            params.addAll(Arrays.asList(args));
        }
        return this;
    }

    /** " field in (?, ?, ...)" with the values as parameters. */
    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(' ').append(field).append(" in (");
        if (values == null || values.length == 0) {
            sql.append("null");
        } else {
            for (int i = 0; i < values.length; i++) {
                sql.append(i == 0 ? "?" : ",?");
                params.add(values[i]);
            }
        }
        sql.append(')');
        return this;
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
