// Stand-in for the host platform: a query condition (property, compare operator, value) with and/or nests; evaluated against the store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String AND = "AND";
    public static final String OR = "OR";

    /** Where a filter reads the values of a (dotted) property: every value the path reaches. */
    public interface ValueSource {
        List<Object> values(String property);
    }

    /** A value that names another property ("a != b" in an expression). */
    public static final class PropertyRef implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String name;

        public PropertyRef(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** One nested filter and how it joins the filters before it. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        /** The nested filter's own condition no longer counts (its nests still do). */
        public void maskCurrent() {
            filter.masked = true;
        }

        @Override
        public String toString() {
            return op + " (" + filter + ")";
        }
    }

    private String property;
    private String cp;
    private Object value;
    /** A constant left side ("1=1"); the property is then null. */
    private Object leftConstant;
    private boolean hasLeftConstant;
    private boolean masked;
    private final List<QFilterNest> nests = new ArrayList<QFilterNest>();

    private QFilter() {
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = normaliseCp(cp);
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    private static String normaliseCp(String cp) {
        if (cp == null) {
            return QCP.equals;
        }
        String c = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        if ("<>".equals(c)) {
            return QCP.not_equals;
        }
        if ("==".equals(c)) {
            return QCP.equals;
        }
        return c;
    }

    // ---- building

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(AND, filter));
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(OR, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, QCP.like, value);
    }

    public static QFilter in(String property, Object value) {
        return new QFilter(property, QCP.in, value);
    }

    /** A filter from an expression such as "a = ? and (b = ? or c is null)"; "?" takes the values in turn. */
    public static QFilter of(String expression, Object... params) {
        return new ExpressionParser(expression, params).parse();
    }

    // ---- reading

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The properties that this filter and its nests name. */
    public String[] getProperties() {
        List<String> names = new ArrayList<String>();
        collectProperties(names);
        return names.toArray(new String[0]);
    }

    private void collectProperties(List<String> names) {
        if (property != null) {
            names.add(property);
        }
        for (QFilterNest n : nests) {
            n.filter.collectProperties(names);
        }
    }

    public List<QFilterNest> getNests(boolean recursive) {
        if (!recursive) {
            return new ArrayList<QFilterNest>(nests);
        }
        List<QFilterNest> all = new ArrayList<QFilterNest>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.filter.getNests(true));
        }
        return all;
    }

    public void clearNests() {
        nests.clear();
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter copy() {
        return fromSerializedString(toSerializedString());
    }

    // ---- evaluating

    /** Whether the values that the source gives satisfy this filter and its nests (nests join left to right). */
    public boolean test(ValueSource source) {
        boolean result = masked || testOwn(source);
        for (QFilterNest n : nests) {
            if (AND.equals(n.op)) {
                result = result && n.filter.test(source);
            } else {
                result = result || n.filter.test(source);
            }
        }
        return result;
    }

    /** Whether all the filters hold (null entries are skipped). */
    public static boolean testAll(QFilter[] filters, ValueSource source) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !f.test(source)) {
                return false;
            }
        }
        return true;
    }

    private boolean testOwn(ValueSource source) {
        List<Object> lefts;
        if (hasLeftConstant) {
            lefts = Collections.singletonList(leftConstant);
        } else if (property == null) {
            return true;
        } else {
            lefts = source.values(property);
            if (lefts == null || lefts.isEmpty()) {
                lefts = Collections.singletonList(null);
            }
        }
        Object right = value;
        List<Object> rights = null;
        if (right instanceof PropertyRef) {
            rights = source.values(((PropertyRef) right).getName());
        }
        for (Object left : lefts) {
            if (rights != null) {
                for (Object r : rights) {
                    if (compare(left, cp, r)) {
                        return true;
                    }
                }
                if (rights.isEmpty() && compare(left, cp, null)) {
                    return true;
                }
            } else if (compare(left, cp, right)) {
                return true;
            }
        }
        return false;
    }

    private static boolean compare(Object left, String cp, Object right) {
        switch (cp) {
            case "=":
                if (right instanceof QEmptyValue) {
                    return isEmptyValue(left);
                }
                if (isMany(right)) {
                    return inValues(left, right);
                }
                return valueEquals(left, right);
            case "!=":
                if (right instanceof QEmptyValue) {
                    return !isEmptyValue(left);
                }
                if (isMany(right)) {
                    return !inValues(left, right);
                }
                return !valueEquals(left, right);
            case ">":
                return order(left, right) > 0;
            case ">=":
                return order(left, right) >= 0;
            case "<":
                return order(left, right) < 0 && left != null;
            case "<=":
                return left != null && order(left, right) <= 0;
            case "in":
                return inValues(left, right);
            case "not in":
                return !inValues(left, right);
            case "like":
            case "ftlike":
                return like(left, right);
            case "not like":
                return !like(left, right);
            case "is null":
                return isEmptyValue(left);
            case "is not null":
                return !isEmptyValue(left);
            default:
                throw new IllegalArgumentException("unknown compare operator: " + cp);
        }
    }

    private static boolean isMany(Object v) {
        return v instanceof Collection || (v != null && v.getClass().isArray());
    }

    private static List<Object> many(Object v) {
        List<Object> list = new ArrayList<Object>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(v);
            for (int i = 0; i < n; i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
        } else if (v instanceof String && ((String) v).contains(",")) {
            for (String s : ((String) v).split(",")) {
                list.add(s.trim());
            }
        } else {
            list.add(v);
        }
        return list;
    }

    private static boolean inValues(Object left, Object right) {
        for (Object r : many(right)) {
            if (valueEquals(left, r)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmptyValue(Object v) {
        v = plain(v);
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }

    /** A value as compared: referenced objects by their id, texts by their current language. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if ("true".equalsIgnoreCase(s)) {
                return BigDecimal.ONE;
            }
            if ("false".equalsIgnoreCase(s)) {
                return BigDecimal.ZERO;
            }
            try {
                return new BigDecimal(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static Date date(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            for (String p : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
                try {
                    return new java.text.SimpleDateFormat(p).parse(s);
                } catch (java.text.ParseException e) {
                    // next pattern
                }
            }
        }
        return null;
    }

    static boolean valueEquals(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null && b instanceof Boolean || b == null && a instanceof Boolean) {
            // a boolean field that a record leaves out reads as false
            return Boolean.FALSE.equals(a == null ? b : a);
        }
        if (a == null || b == null) {
            return a == null && b == null;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = date(a);
            Date db = date(b);
            return da != null && db != null && da.getTime() == db.getTime();
        }
        if (a instanceof Number || b instanceof Number || a instanceof Boolean || b instanceof Boolean) {
            BigDecimal na = number(a);
            BigDecimal nb = number(b);
            if (na != null && nb != null) {
                return na.compareTo(nb) == 0;
            }
        }
        return a.toString().equals(b.toString());
    }

    /** The order of two values as a sort sees it (numbers, dates, then text). */
    public static int compareValues(Object a, Object b) {
        return order(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = date(a);
            Date db = date(b);
            if (da != null && db != null) {
                return da.compareTo(db);
            }
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number || (a instanceof String && b instanceof String) == false)) {
            return na.compareTo(nb);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean like(Object left, Object right) {
        Object l = plain(left);
        Object r = plain(right);
        if (l == null || r == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : r.toString().toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(l.toString()).matches();
    }

    // ---- serialising

    public String toSerializedString() {
        return JSON.toJSONString(toMap());
    }

    private Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("p", property);
        m.put("cp", cp);
        if (value instanceof PropertyRef) {
            m.put("ref", ((PropertyRef) value).getName());
        } else if (value instanceof QEmptyValue) {
            m.put("empty", true);
        } else {
            m.put("v", isMany(value) ? many(value) : plain(value));
        }
        if (hasLeftConstant) {
            m.put("left", leftConstant);
        }
        m.put("masked", masked);
        List<Object> ns = new ArrayList<Object>();
        for (QFilterNest n : nests) {
            Map<String, Object> nm = new LinkedHashMap<String, Object>();
            nm.put("op", n.op);
            nm.put("f", n.filter.toMap());
            ns.add(nm);
        }
        m.put("nests", ns);
        return m;
    }

    public static QFilter fromSerializedString(String text) {
        return fromMap(JSON.parseObject(text));
    }

    private static QFilter fromMap(JSONObject m) {
        QFilter f = new QFilter();
        f.property = m.getString("p");
        f.cp = m.getString("cp");
        if (m.containsKey("ref")) {
            f.value = new PropertyRef(m.getString("ref"));
        } else if (m.getBooleanValue("empty")) {
            f.value = QEmptyValue.value;
        } else {
            Object v = m.get("v");
            f.value = v instanceof JSONArray ? new ArrayList<Object>((JSONArray) v) : v;
        }
        if (m.containsKey("left")) {
            f.hasLeftConstant = true;
            f.leftConstant = m.get("left");
        }
        f.masked = m.getBooleanValue("masked");
        JSONArray ns = m.getJSONArray("nests");
        if (ns != null) {
            for (int i = 0; i < ns.size(); i++) {
                JSONObject nm = ns.getJSONObject(i);
                f.nests.add(new QFilterNest(nm.getString("op"), fromMap(nm.getJSONObject("f"))));
            }
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (!masked && !hasLeftConstant && property == null && !nests.isEmpty() && AND.equals(nests.get(0).op)) {
            // a group: its own condition is empty
            sb.append('(').append(nests.get(0).filter).append(')');
            for (int i = 1; i < nests.size(); i++) {
                QFilterNest n = nests.get(i);
                sb.append(' ').append(n.op).append(" (").append(n.filter).append(')');
            }
            return sb.toString();
        }
        if (masked) {
            sb.append("1 = 1");
        } else if (hasLeftConstant) {
            sb.append(leftConstant).append(' ').append(cp).append(' ').append(text(value));
        } else if (property == null) {
            sb.append("1 = 1");
        } else if (QCP.is_null.equals(cp) || QCP.is_notnull.equals(cp)) {
            sb.append(property).append(' ').append(cp);
        } else {
            sb.append(property).append(' ').append(cp).append(' ').append(text(value));
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.op).append(" (").append(n.filter).append(')');
        }
        return sb.toString();
    }

    private static String text(Object v) {
        if (v instanceof PropertyRef) {
            return ((PropertyRef) v).getName();
        }
        if (isMany(v)) {
            StringBuilder sb = new StringBuilder("(");
            for (Object o : many(v)) {
                sb.append(sb.length() > 1 ? ", " : "").append(text(o));
            }
            return sb.append(')').toString();
        }
        Object p = plain(v);
        if (p instanceof String) {
            return "'" + ((String) p).replace("'", "''") + "'";
        }
        if (p instanceof Date) {
            return "'" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) p) + "'";
        }
        return String.valueOf(p);
    }

    // ---- the expression form of QFilter.of

    private static final class ExpressionParser {
        private final List<String> tokens = new ArrayList<String>();
        private final Object[] params;
        private int pos;
        private int param;

        ExpressionParser(String expression, Object[] params) {
            this.params = params == null ? new Object[0] : params;
            tokenize(expression == null ? "" : expression);
        }

        private void tokenize(String s) {
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder("'");
                    i++;
                    while (i < s.length()) {
                        char d = s.charAt(i);
                        if (d == '\'' && i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                            sb.append('\'');
                            i += 2;
                        } else if (d == '\'') {
                            i++;
                            break;
                        } else {
                            sb.append(d);
                            i++;
                        }
                    }
                    tokens.add(sb.toString());
                } else if (c == '(' || c == ')' || c == '?' || c == ',') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if (c == '=' || c == '!' || c == '<' || c == '>') {
                    int j = i + 1;
                    if (j < s.length() && (s.charAt(j) == '=' || s.charAt(j) == '>')) {
                        j++;
                    }
                    tokens.add(s.substring(i, j));
                    i = j;
                } else {
                    int j = i;
                    while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "()?,=!<>'".indexOf(s.charAt(j)) < 0) {
                        j++;
                    }
                    tokens.add(s.substring(i, j));
                    i = j;
                }
            }
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean peekWord(String w) {
            String t = peek();
            return t != null && t.equalsIgnoreCase(w);
        }

        private String next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("filter expression ends early: " + tokens);
            }
            return tokens.get(pos++);
        }

        QFilter parse() {
            if (tokens.isEmpty()) {
                QFilter all = new QFilter();
                all.hasLeftConstant = true;
                all.leftConstant = 1;
                all.cp = QCP.equals;
                all.value = 1;
                return all;
            }
            QFilter f = parseOr();
            if (pos < tokens.size()) {
                throw new IllegalArgumentException("unexpected '" + peek() + "' in filter expression " + tokens);
            }
            return f;
        }

        private QFilter parseOr() {
            QFilter first = parseAnd();
            if (!peekWord("or")) {
                return first;
            }
            QFilter group = wrap(first);
            while (peekWord("or")) {
                next();
                group.or(parseAnd());
            }
            return group;
        }

        private QFilter parseAnd() {
            QFilter first = parseTerm();
            if (!peekWord("and")) {
                return first;
            }
            QFilter group = wrap(first);
            while (peekWord("and")) {
                next();
                group.and(parseTerm());
            }
            return group;
        }

        /** A filter holding the given one as a unit, so that the joins after it do not reach into it. */
        private QFilter wrap(QFilter f) {
            if (f.nests.isEmpty()) {
                return f;
            }
            QFilter unit = new QFilter();
            unit.nests.add(new QFilterNest(AND, f));
            return unit;
        }

        private QFilter parseTerm() {
            if ("(".equals(peek())) {
                next();
                QFilter inner = parseOr();
                expect(")");
                QFilter unit = new QFilter();
                unit.nests.add(new QFilterNest(AND, inner));
                return unit;
            }
            if (peekWord("not")) {
                throw new IllegalArgumentException("'not' before a condition is not supported: " + tokens);
            }
            String left = next();
            QFilter f = new QFilter();
            Object leftValue = literal(left);
            if (leftValue != NOT_LITERAL) {
                f.hasLeftConstant = true;
                f.leftConstant = leftValue;
            } else {
                f.property = left;
            }
            String op = next().toLowerCase();
            if ("is".equals(op)) {
                if (peekWord("not")) {
                    next();
                    expectWord("null");
                    f.cp = QCP.is_notnull;
                } else {
                    expectWord("null");
                    f.cp = QCP.is_null;
                }
                return f;
            }
            if ("not".equals(op)) {
                String w = next().toLowerCase();
                op = "not " + w;
            }
            f.cp = normaliseCp(op);
            if (QCP.in.equals(f.cp) || QCP.not_in.equals(f.cp)) {
                expect("(");
                List<Object> vals = new ArrayList<Object>();
                while (!")".equals(peek())) {
                    Object v = operand(next());
                    if (isMany(v)) {
                        vals.addAll(many(v));
                    } else {
                        vals.add(v);
                    }
                    if (",".equals(peek())) {
                        next();
                    }
                }
                expect(")");
                f.value = vals;
                return f;
            }
            f.value = operand(next());
            return f;
        }

        private Object operand(String t) {
            if ("?".equals(t)) {
                if (param >= params.length) {
                    throw new IllegalArgumentException("filter expression needs more values than given: " + tokens);
                }
                return params[param++];
            }
            Object v = literal(t);
            return v == NOT_LITERAL ? new PropertyRef(t) : v;
        }

        private void expect(String t) {
            String n = next();
            if (!t.equals(n)) {
                throw new IllegalArgumentException("expected '" + t + "' but found '" + n + "' in " + tokens);
            }
        }

        private void expectWord(String w) {
            String n = next();
            if (!w.equalsIgnoreCase(n)) {
                throw new IllegalArgumentException("expected '" + w + "' but found '" + n + "' in " + tokens);
            }
        }
    }

    private static final Object NOT_LITERAL = new Object();

    private static Object literal(String t) {
        if (t.startsWith("'")) {
            return t.substring(1);
        }
        if (t.matches("-?\\d+")) {
            return Long.valueOf(t);
        }
        if (t.matches("-?\\d*\\.\\d+")) {
            return new BigDecimal(t);
        }
        if ("true".equalsIgnoreCase(t)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(t)) {
            return Boolean.FALSE;
        }
        return NOT_LITERAL;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QFilter && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    static List<Object> asList(Object... values) {
        return Arrays.asList(values);
    }
}
