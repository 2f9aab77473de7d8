// Stand-in for the host platform: turns a filter condition (rows of field, compare type, values) into query filters.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

/**
 * Compare types: 67 =, 83 <>, 17 in, 34 not in, 37 is null, 9 is not null, 59 contains, 58 does not
 * contain, 60 starts with, 211 ends with, 21 >, 36 <, 65 >=, 19 <=, and the date ranges 13 today,
 * 11 yesterday, 25 tomorrow, 10 this week, 61 last week, 73 next week, 63 this month, 92 last month,
 * 8 next month, 24 last three months, 26 next three months, 77 this quarter, 78 last quarter,
 * 79 next quarter. Rows join with and (logic "0") or or (logic "1"), and binds tighter than or,
 * brackets group.
 */
public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition filterCondition;
    private final IDataModel model;
    private final List<QFilter> qFilters = new ArrayList<>();

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition, IDataModel model) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
        this.model = model;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public IDataModel getModel() {
        return model;
    }

    public void buildFilter() {
        qFilters.clear();
        if (filterCondition == null || filterCondition.getFilterRow() == null || filterCondition.getFilterRow().isEmpty()) {
            return;
        }
        List<Object> tokens = new ArrayList<>();
        List<SimpleFilterRow> rows = filterCondition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            for (char c : nz(row.getLeftBracket()).toCharArray()) {
                if (c == '(') {
                    tokens.add("(");
                }
            }
            tokens.add(row);
            for (char c : nz(row.getRightBracket()).toCharArray()) {
                if (c == ')') {
                    tokens.add(")");
                }
            }
            if (i < rows.size() - 1) {
                tokens.add("1".equals(row.getLogic()) ? "or" : "and");
            }
        }
        int[] pos = {0};
        QFilter filter = or(tokens, pos);
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    private QFilter or(List<Object> tokens, int[] pos) {
        QFilter left = and(tokens, pos);
        while (pos[0] < tokens.size() && "or".equals(tokens.get(pos[0]))) {
            pos[0]++;
            QFilter right = and(tokens, pos);
            left = left == null ? right : right == null ? left : left.or(right);
        }
        return left;
    }

    private QFilter and(List<Object> tokens, int[] pos) {
        QFilter left = primary(tokens, pos);
        while (pos[0] < tokens.size() && "and".equals(tokens.get(pos[0]))) {
            pos[0]++;
            QFilter right = primary(tokens, pos);
            left = left == null ? right : right == null ? left : left.and(right);
        }
        return left;
    }

    private QFilter primary(List<Object> tokens, int[] pos) {
        if (pos[0] >= tokens.size()) {
            return null;
        }
        Object token = tokens.get(pos[0]++);
        if ("(".equals(token)) {
            QFilter inner = or(tokens, pos);
            if (pos[0] < tokens.size() && ")".equals(tokens.get(pos[0]))) {
                pos[0]++;
            }
            return inner;
        }
        if (token instanceof SimpleFilterRow) {
            return rowFilter((SimpleFilterRow) token);
        }
        return null;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /** The filter of one row. */
    public static QFilter rowFilter(SimpleFilterRow row) {
        String field = row.getFieldName();
        List<Object> values = new ArrayList<>();
        if (row.getValue() != null) {
            for (FilterValue v : row.getValue()) {
                values.add(v.getValue());
            }
        }
        Object first = values.isEmpty() ? null : values.get(0);
        String code = nz(row.getCompareType());
        switch (code) {
            case "67":
                return values.size() > 1 ? new QFilter(field, "in", values) : new QFilter(field, "=", first);
            case "83":
                return values.size() > 1 ? new QFilter(field, "not in", values) : new QFilter(field, "<>", first);
            case "17":
                return new QFilter(field, "in", values);
            case "34":
                return new QFilter(field, "not in", values);
            case "37":
                return new QFilter(field, "is null", null);
            case "9":
                return new QFilter(field, "is not null", null);
            case "59":
                return new QFilter(field, "like", "%" + first + "%");
            case "58":
                return new QFilter(field, "not like", "%" + first + "%");
            case "60":
                return new QFilter(field, "like", first + "%");
            case "211":
                return new QFilter(field, "like", "%" + first);
            case "21":
                return new QFilter(field, ">", first);
            case "36":
                return new QFilter(field, "<", first);
            case "65":
                return new QFilter(field, ">=", first);
            case "19":
                return new QFilter(field, "<=", first);
            default:
                Date[] range = dateRange(code);
                if (range == null) {
                    throw new IllegalArgumentException("Unknown compare type " + code + " on " + field);
                }
                return new QFilter(field, ">=", range[0]).and(new QFilter(field, "<", range[1]));
        }
    }

    /** The [from, to) range of a relative date compare type; null when the code is none. */
    private static Date[] dateRange(String code) {
        Calendar from = Calendar.getInstance();
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        Calendar to = (Calendar) from.clone();
        switch (code) {
            case "13":
                to.add(Calendar.DATE, 1);
                break;
            case "11":
                from.add(Calendar.DATE, -1);
                break;
            case "25":
                from.add(Calendar.DATE, 1);
                to.add(Calendar.DATE, 2);
                break;
            case "10":
            case "61":
            case "73": {
                int shift = (from.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                from.add(Calendar.DATE, -shift + ("61".equals(code) ? -7 : "73".equals(code) ? 7 : 0));
                to.setTime(from.getTime());
                to.add(Calendar.DATE, 7);
                break;
            }
            case "63":
            case "92":
            case "8":
            case "24":
            case "26": {
                from.set(Calendar.DAY_OF_MONTH, 1);
                int start = "92".equals(code) ? -1 : "8".equals(code) ? 1 : "24".equals(code) ? -2 : 0;
                int months = "24".equals(code) || "26".equals(code) ? 3 : 1;
                from.add(Calendar.MONTH, start);
                to.setTime(from.getTime());
                to.add(Calendar.MONTH, months);
                break;
            }
            case "77":
            case "78":
            case "79": {
                from.set(Calendar.DAY_OF_MONTH, 1);
                from.add(Calendar.MONTH, -(from.get(Calendar.MONTH) % 3) + ("78".equals(code) ? -3 : "79".equals(code) ? 3 : 0));
                to.setTime(from.getTime());
                to.add(Calendar.MONTH, 3);
                break;
            }
            default:
                return null;
        }
        return new Date[] {from.getTime(), to.getTime()};
    }
}
