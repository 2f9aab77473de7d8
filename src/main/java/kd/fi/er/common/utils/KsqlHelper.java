/*
 * Turns loaded records into a script of INSERT statements and hands it to the user as a temporary
 * download. exportSQLByEntity loads the records by id, appendInsert writes the statements and
 * recurses into each entry collection, and literal renders each value as SQL text. A record's
 * statement always comes before those of its entry rows, and each entry row carries its parent's
 * id in a leading parentid column.
 */
package kd.fi.er.common.utils;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Writes records as KSQL insert statements, to carry settings from one system to another.
 */
public class KsqlHelper {

    /**
     * 30 * 60 * 1000 = 1,800,000, which is thirty minutes counted in milliseconds. It is passed as
     * the lifetime of the temporary script file.
     */
    private static final int FILE_TIMEOUT = 30 * 60 * 1000;

    private KsqlHelper() {
    }

    /**
     * Writes the records of the entity with the ids as insert statements into a script file and
     * lets the user download it. A record gives one statement for its own fields (a base data
     * field as its id) and one for each row of each of its entries, with the record's id.
     */
    public static void exportSQLByEntity(String entityName, List<String> ids, IFormView view) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
        // Each id must parse as a long; a non-numeric id throws NumberFormatException before
        // anything is loaded.
        Object[] pks = ids.stream().map(Long::valueOf).toArray();
        DynamicObject[] records = BusinessDataServiceHelper.load(pks, entityType);
        StringBuilder script = new StringBuilder();
        for (DynamicObject record : records) {
            // With no parent id, a top-level statement has no parentid column.
            appendInsert(script, entityName, record, null);
        }
        // The 14-digit timestamp, down to the second, keeps repeated exports of the same entity
        // apart.
        String fileName = entityName + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".sql";
        // The script is encoded as UTF-8 bytes, so non-ASCII text in values survives in the file.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName,
                new ByteArrayInputStream(script.toString().getBytes(StandardCharsets.UTF_8)), FILE_TIMEOUT);
        view.openUrl(url);
    }

    /**
     * Writes the row's own statement first, then one statement per row of each entry collection,
     * recursing for entries within entries. Collection properties are left out of the first loop
     * so the parent statement precedes its children. For example, a bill with two entry rows gives
     * three lines: one for the bill and two for the entry table named bill.entry.
     */
    private static void appendInsert(StringBuilder script, String table, DynamicObject row, Object parentId) {
        List<String> names = row.getDataEntityType().getProperties().stream().map(v -> v.getName())
                .collect(Collectors.toList());
        StringBuilder columns = new StringBuilder();
        StringBuilder values = new StringBuilder();
        // Only entry rows get a parentid, and it comes first so the separator check below puts a
        // comma after it.
        if (parentId != null) {
            columns.append("parentid");
            values.append(literal(parentId));
        }
        for (String name : names) {
            Object value = row.get(name);
            // Entry collections are not columns. They become their own statements in the second
            // loop.
            if (value instanceof DynamicObjectCollection) {
                continue;
            }
            // The separator is added only when some column is already present, which also covers
            // the leading parentid.
            if (columns.length() > 0) {
                columns.append(", ");
                values.append(", ");
            }
            columns.append(name);
            // A base data reference is written as its primary key rather than the object itself.
            values.append(literal(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
        }
        script.append("INSERT INTO ").append(table).append(" (").append(columns).append(") VALUES (").append(values)
                .append(");\n");
        // The second loop reads the same properties in the same order, so entry statements follow
        // the order of the properties.
        for (String name : names) {
            Object value = row.get(name);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    // The child table name extends the parent's name with the entry key, and the
                    // child receives this row's primary key as its parentid.
                    appendInsert(script, table + "." + name, entryRow, row.getPkValue());
                }
            }
        }
    }

    /**
     * Renders one value as SQL literal text; the order of the checks matters.
     */
    private static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        // BigDecimal is excluded because it is also a Number and needs its own branch.
        if (value instanceof Number && !(value instanceof BigDecimal)) {
            return value.toString();
        }
        if (value instanceof BigDecimal) {
            // toPlainString avoids exponent form: new BigDecimal("1E+3") gives 1000 instead of
            // 1E+3.
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Boolean) {
            // Booleans become the quoted characters '1' or '0'.
            return ((Boolean) value) ? "'1'" : "'0'";
        }
        if (value instanceof Date) {
            // Dates use the JDBC timestamp escape and are formatted in the JVM's default time
            // zone.
            return "{ts '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) + "'}";
        }
        // Every other type is quoted through toString, with single quotes doubled: the text O'Neil
        // becomes 'O''Neil'.
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
