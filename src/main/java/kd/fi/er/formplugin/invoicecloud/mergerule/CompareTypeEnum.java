/*
 * Maps numeric compare-type ids to functions that render a condition as JavaScript-style
 * expression text for a variable name and a value. A static map built from all constants serves
 * lookups by id. Callers get the text through getJs and the localized label through getShowName. A
 * separate id set marks types as unsupported. It holds every constant whose text embeds java.time
 * calls, the month-relative ones, and NEXTTHREEMONTH, which renders an empty string.
 */
package kd.fi.er.formplugin.invoicecloud.mergerule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.fi.er.common.enums.MultiLangEnumBridge;

public enum CompareTypeEnum {
    /**
     * The value is inserted verbatim, so getJs("amount", "100") yields "amount == 100" and string
     * values must arrive already quoted.
     */
    EQUAL("67", new MultiLangEnumBridge("等于","CompareTypeEnum_0", "fi-er-formplugin"), (var, val) ->
        var + " == " + val
    ),
    NOTEQUAL("83", new MultiLangEnumBridge("不等于", "CompareTypeEnum_1", "fi-er-formplugin"), (var, val) ->
        var + " != " + val
    ),
    /**
     * The value list goes inside brackets. For var "t" and value "'a','b'", the expression is true
     * when t.indexOf finds either item, which means a substring match if t is a string.
     */
    IN("17", new MultiLangEnumBridge("在...中", "CompareTypeEnum_2", "fi-er-formplugin"), (var, val) ->
        String.format("([%s].some(function(v) { return %s.indexOf(v) >= 0; }))",  val, var)
    ),
    NOTIN("34", new MultiLangEnumBridge("不在...中", "CompareTypeEnum_3", "fi-er-formplugin"), (var, val) ->
        String.format("(! [%s].some(function(v) { return %s.indexOf(v) >= 0; }))",  val, var)
    ),
    /**
     * The value is ignored; "empty" means equal to the empty string.
     */
    ISNULL("37", new MultiLangEnumBridge("为空", "CompareTypeEnum_4", "fi-er-formplugin"), (var, val) ->
        var + " == ''"
    ),
    ISNOTNULL("9", new MultiLangEnumBridge("不为空", "CompareTypeEnum_5", "fi-er-formplugin"), (var, val) ->
        var + " != ''"
    ),
    LIKE("59", new MultiLangEnumBridge("包含", "CompareTypeEnum_6", "fi-er-formplugin"), (var, val) ->
        String.format("%s.indexOf(%s) >= 0",  var, val)
    ),
    /**
     * Uses indexOf like LIKE, so val is matched as plain text in both.
     */
    NOTLIKE("58", new MultiLangEnumBridge("不包含", "CompareTypeEnum_7", "fi-er-formplugin"), (var, val) ->
        String.format("%s.indexOf(%s) < 0",  var, val)
    ),
    /**
     * The value is matched as a prefix here and as a suffix in RIGHTLIKE.
     */
    LEFTLIKE("60", new MultiLangEnumBridge("左包含", "CompareTypeEnum_8", "fi-er-formplugin"), (var, val) ->
        String.format("%s.startsWith(%s)",  var, val)
    ),
    RIGHTLIKE("211", new MultiLangEnumBridge("右包含", "CompareTypeEnum_9", "fi-er-formplugin"), (var, val) ->
        String.format("%s.endsWith(%s)",  var, val)
    ),
    /**
     * These four relational entries use plain operators, so date strings compare lexically and
     * only work when both sides share one format.
     */
    GREATER("21", new MultiLangEnumBridge("大于", "CompareTypeEnum_10", "fi-er-formplugin"), (var, val) ->
        String.format("%s > %s",  var, val)
    ),
    LESS("36", new MultiLangEnumBridge("小于", "CompareTypeEnum_11", "fi-er-formplugin"), (var, val) ->
        String.format("%s < %s",  var, val)
    ),
    GREATEROREQUAL("65", new MultiLangEnumBridge("大于等于", "CompareTypeEnum_12", "fi-er-formplugin"), (var, val) ->
        String.format("%s >= %s",  var, val)
    ),
    LESSOREQUAL("19", new MultiLangEnumBridge("小于等于", "CompareTypeEnum_13", "fi-er-formplugin"), (var, val) ->
        String.format("%s <= %s",  var, val)
    ),
    /**
     * toISOString is in UTC, and splitting at 'T' leaves "yyyy-MM-dd", so var must hold that
     * format. The value is ignored.
     */
    TODAY("13", new MultiLangEnumBridge("今天", "CompareTypeEnum_14", "fi-er-formplugin"), (var, val) ->
        String.format("%s == new Date().toISOString().split('T')[0]",  var)
    ),
    /**
     * 24*60*60*1000 = 86400000 ms, i.e. one day earlier; TOMORROW adds the same amount.
     */
    YESTERDAY("11", new MultiLangEnumBridge("昨天", "CompareTypeEnum_15", "fi-er-formplugin"), (var, val) ->
        String.format("%s == new Date(new Date().getTime() - 24*60*60*1000).toISOString().split(\"T\")[0]",  var)
    ),
    TOMORROW("25", new MultiLangEnumBridge("明天", "CompareTypeEnum_25", "fi-er-formplugin"), (var, val) ->
        String.format("%s == new Date(new Date().getTime() + 24*60*60*1000).toISOString().split(\"T\")[0]",  var)
    ),
    /**
     * The bounds are ISO Monday to Sunday of the current week. The text calls java.time, and id
     * "10" is in the unsupported set, as are the other two week entries.
     */
    THISWEEK("10", new MultiLangEnumBridge("本周", "CompareTypeEnum_16", "fi-er-formplugin"), (var, val) ->
        String.format("%s >= java.time.LocalDate.now().with(java.time.DayOfWeek.MONDAY).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM-dd\"))"
            + "&& %s <= java.time.LocalDate.now().with(java.time.DayOfWeek.SUNDAY).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM-dd\"))",  var ,var)
    ),
    LASTWEEK("61", new MultiLangEnumBridge("上周", "CompareTypeEnum_17", "fi-er-formplugin"), (var, val) ->
        String.format("%s >= java.time.LocalDate.now().with(java.time.DayOfWeek.MONDAY).minusDays(7).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM-dd\"))"
            + "&& %s <= java.time.LocalDate.now().with(java.time.DayOfWeek.SUNDAY).minusDays(7).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM-dd\"))",  var ,var)
    ),
    NEXTWEEK("73", new MultiLangEnumBridge("下周","CompareTypeEnum_26", "fi-er-formplugin"), (var, val) ->
        String.format("%s >= java.time.LocalDate.now().with(java.time.DayOfWeek.MONDAY).plusDays(7).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM-dd\"))"
            + "&& %s <= java.time.LocalDate.now().with(java.time.DayOfWeek.SUNDAY).plusDays(7).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM-dd\"))",  var ,var)
    ),
    /**
     * Compares year and zero-based month of var against the current date.
     */
    THISMONTH("63", new MultiLangEnumBridge("本月", "CompareTypeEnum_18", "fi-er-formplugin"), (var, val) ->
        String.format("new Date(%s).getFullYear() == new Date().getFullYear() && new Date(%s).getMonth() == new Date().getMonth()",  var, var)
    ),
    /**
     * "%%" is a literal % after String.format. In January the month is 0, so (0+12-1)%12 = 11
     * (December). Only the month is compared, not the year.
     */
    LASTMONTH("92", new MultiLangEnumBridge("上月", "CompareTypeEnum_19", "fi-er-formplugin"), (var, val) ->
        String.format("new Date(%s).getMonth() == (new Date().getMonth()+12-1)%%12",  var)
    ),
    /**
     * In December the month is 11, so (11+1)%12 = 0 (January).
     */
    NEXTMONTH("8", new MultiLangEnumBridge("下月", "CompareTypeEnum_27", "fi-er-formplugin"), (var, val) ->
        String.format("new Date(%s).getMonth() == (new Date().getMonth()+1)%%12",  var)
    ),
    /**
     * With current month M, the range runs from M-2 up to, but excluding, M+1 as "yyyy-MM" text,
     * which covers three months including the current one.
     */
    LASTTHREEMONTH("24", new MultiLangEnumBridge("过去三个月", "CompareTypeEnum_20", "fi-er-formplugin"), (var, val) ->
        String.format("%s >= java.time.YearMonth.now().minusMonths(2).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM\"))" +
            "&& %s < java.time.YearMonth.now().plusMonths(1).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM\"))",  var, var)
    ),
    /**
     * Renders an empty string; id "26" is listed as unsupported.
     */
    NEXTTHREEMONTH("26", new MultiLangEnumBridge("未来三个月", "CompareTypeEnum_37", "fi-er-formplugin"), (var, val) ->
        ""
    ),
    /**
     * (month-1)%3 is the offset inside the quarter. For month 5 the offset is 1, so the start is
     * month 4 and the exclusive end is 5+3-1 = month 8, i.e. months 4 to 7.
     */
    THISQUARTER("77", new MultiLangEnumBridge("本季度", "CompareTypeEnum_21", "fi-er-formplugin"), (var, val) ->
        String.format("%s >= java.time.YearMonth.now().minusMonths((java.time.YearMonth.now().getMonthValue()-1)%%3).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM\"))" +
            "&& %s < java.time.YearMonth.now().plusMonths(3-(java.time.YearMonth.now().getMonthValue()-1)%%3).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM\"))",  var, var)
    ),
    /**
     * Shifts both bounds three months back: for month 5 the start is month 1 and the exclusive end
     * is month 5+3-1-3 = 4.
     */
    LASTQUARTER("78", new MultiLangEnumBridge("上季度", "CompareTypeEnum_22", "fi-er-formplugin"), (var, val) ->
        String.format("%s >= java.time.YearMonth.now().minusMonths((java.time.YearMonth.now().getMonthValue()-1)%%3+3).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM\"))" +
            "&& %s < java.time.YearMonth.now().plusMonths(3-(java.time.YearMonth.now().getMonthValue()-1)%%3-3).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM\"))",  var, var)
    ),
    /**
     * Shifts both bounds three months forward: for month 5 the start is month 7 and the exclusive
     * end is month 11.
     */
    NEXTQUARTER("79", new MultiLangEnumBridge("下季度", "CompareTypeEnum_28", "fi-er-formplugin"), (var, val) ->
        String.format("%s >= java.time.YearMonth.now().minusMonths((java.time.YearMonth.now().getMonthValue()-1)%%3-3).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM\"))" +
            "&& %s < java.time.YearMonth.now().plusMonths(3-(java.time.YearMonth.now().getMonthValue()-1)%%3+3).format(java.time.format.DateTimeFormatter.ofPattern(\"yyyy-MM\"))",  var, var)
    ),
    /**
     * startsWith converts the numeric year to text, so var must begin with a four-digit year.
     * LASTYEAR and NEXTYEAR subtract or add one.
     */
    THISYEAR("66", new MultiLangEnumBridge("今年", "CompareTypeEnum_23", "fi-er-formplugin"), (var, val) ->
        String.format("%s.startsWith(new Date().getFullYear())",  var)
    ),
    LASTYEAR("68", new MultiLangEnumBridge("去年", "CompareTypeEnum_24", "fi-er-formplugin"), (var, val) ->
        String.format("%s.startsWith(new Date().getFullYear()-1)",  var)
    ),
    NEXTYEAR("69", new MultiLangEnumBridge("明年", "CompareTypeEnum_29", "fi-er-formplugin"), (var, val) ->
        String.format("%s.startsWith(new Date().getFullYear()+1)",  var)
    ),
    LESSTHANOREQUALTODAY("107", new MultiLangEnumBridge("小于等于今天", "CompareTypeEnum_30", "fi-er-formplugin"), (var, val) ->
        String.format("%s <= new Date().toISOString().split('T')[0]",  var)
    ),
    MORETHANOREQUALTODAY("108", new MultiLangEnumBridge("大于等于今天", "CompareTypeEnum_31", "fi-er-formplugin"), (var, val) ->
        String.format("%s >= new Date().toISOString().split('T')[0]",  var)
    ),
    /**
     * The value is split on commas and its first two parts become inclusive bounds, e.g. "1,5"
     * gives "x >= 1 && x <= 5". A value without a comma throws ArrayIndexOutOfBoundsException.
     */
    BETWEEN("1", new MultiLangEnumBridge("从...到...", "CompareTypeEnum_32", "fi-er-formplugin"), (var, val) ->
        String.format("%s >= %s && %s <= %s",  var, val.split(",")[0], var, val.split(",")[1])
    ),
    /**
     * Renders the same as EQUAL and IN and shares their resource keys, but has its own id.
     */
    ORGEQUAL("110", new MultiLangEnumBridge("等于", "CompareTypeEnum_0", "fi-er-formplugin"), (var, val) ->
        var + " == " + val
    ),
    ORGIN("111", new MultiLangEnumBridge("在...中", "CompareTypeEnum_2", "fi-er-formplugin"), (var, val) ->
    String.format("([%s].some(function(v) { return %s.indexOf(v) >= 0; }))",  val, var)
    ),
    /**
     * All single quotes are stripped, so the value names another field: "'b'" yields "a == b".
     */
    FIELDEQUAL("-1", new MultiLangEnumBridge("字段等于", "CompareTypeEnum_33", "fi-er-formplugin"), (var, val) ->
        String.format("%s == %s",  var, val.replaceAll("'",""))
    ),
    FIELDNOTEQUAL("-2", new MultiLangEnumBridge("字段不等于", "CompareTypeEnum_34", "fi-er-formplugin"), (var, val) ->
        String.format("%s != %s",  var, val.replaceAll("'",""))
    ),
    FIELDGREATEROREQUAL("-3", new MultiLangEnumBridge("字段大于等于", "CompareTypeEnum_35", "fi-er-formplugin"), (var, val) ->
        String.format("%s >= %s",  var, val.replaceAll("'",""))
    ),
    FIELDGREATER("-4", new MultiLangEnumBridge("字段大于", "CompareTypeEnum_36", "fi-er-formplugin"), (var, val) ->
        String.format("%s > %s",  var, val.replaceAll("'",""))
    ),
    /**
     * The same rendering and label as EQUAL and NOTEQUAL, under distinct ids.
     */
    CHECKBOXEQUAL("105", new MultiLangEnumBridge("等于","CompareTypeEnum_0", "fi-er-formplugin"), (var, val) ->
        var + " == " + val
    ),
    CHECKBOXNOTEQUAL("106", new MultiLangEnumBridge("不等于", "CompareTypeEnum_1", "fi-er-formplugin"), (var, val) ->
        var + " != " + val
    ),
    ;
    private String id;
    private MultiLangEnumBridge showNameBridge;
    private BiFunction<String, String, String> func;

    /**
     * Every constant's id is distinct, so each one is reachable through of.
     */
    private static final Map<String, CompareTypeEnum> map;
    private static final Set<String> NotSupportType;

    static {
        // An enum's static block runs after all constants exist, so values() is complete here.
        map = new HashMap<>();
        for (CompareTypeEnum val : values()) {
            map.put(val.getId(), val);
        }
        // 暂不支持的比较类型
        NotSupportType = new HashSet<>(Arrays.asList("10","61","73","92","8","24","77","78","79","63","26"));
    }
    public String getId() {
        return id;
    }

    CompareTypeEnum(String id, MultiLangEnumBridge showNameBridge, BiFunction<String, String, String> func) {
        this.id = id;
        this.func = func;
        this.showNameBridge = showNameBridge;
    }

    /**
     * BETWEEN and the FIELD entries call methods on value, so a null value throws
     * NullPointerException there. Elsewhere a null is rendered as the text "null".
     */
    public String getJs(String varName, String value) {
        return func.apply(varName, value);
    }

    public String getShowName() {
        // The localized text is loaded on each call.
        return showNameBridge.loadKDString();
    }

    public static CompareTypeEnum of(String id){
        // Returns null for an unknown id; containById can check first.
        return map.get(id);
    }

    public static boolean containById(String id){
        return map.containsKey(id);
    }

    public static boolean isNotSupportType(String id){
        // Independent of the map: ids such as "10" are both present in it and reported as
        // unsupported.
        return NotSupportType.contains(id);
    }

}
