// Stand-in for the host platform: the tables of the store: a record whose shape names tables is kept in them too, for the application's raw SQL.
package kd.bos.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.botp.runtime.BFTracker;
import kd.bos.entity.property.MulBasedataProp;

/**
 * A record's header and entry rows go to the tables their shapes name ({@link EntityType#getAlias()}), a field
 * to its column (the property's alias), the rows of a multi-select field to its table (the owner's key column
 * and fbasedataid), the link rows of a header or entry row to the table's "_LK" table (the owner's key column,
 * fstableid, fsbillid, fsid). The store writes them when it saves a record and takes them away when it
 * deletes or replaces it; raw SQL that changes the table of a multi-select field is read back into the records.
 */
public final class StoreTables {

    private static final DBRoute ROUTE = DBRoute.of("er");
    private static final Pattern WRITE = Pattern.compile("^\\s*(?:delete\\s+from|update|insert\\s+into)\\s+([\\w$]+)",
            Pattern.CASE_INSENSITIVE);
    private static final ThreadLocal<Boolean> WRITING = new ThreadLocal<>();

    private StoreTables() {
    }

    /** Writes the record's rows into their tables. */
    static void write(DynamicObject record) {
        run(record, true);
    }

    /** Takes the record's rows out of their tables. */
    static void remove(DynamicObject record) {
        run(record, false);
    }

    private static void run(DynamicObject record, boolean insert) {
        List<Object[]> statements = new ArrayList<>();
        collect(record.getDynamicObjectType(), record, BFTracker.BILLHEAD_LK, null, null, insert, statements);
        if (statements.isEmpty()) {
            return;
        }
        WRITING.set(Boolean.TRUE);
        try {
            for (Object[] s : statements) {
                DB.update(ROUTE, (String) s[0], (Object[]) s[1]);
            }
        } finally {
            WRITING.remove();
        }
    }

    private static void collect(DynamicObjectType type, DynamicObject row, String links, String parentColumn, Object parentId,
            boolean insert, List<Object[]> out) {
        String table = type instanceof EntityType ? ((EntityType) type).getAlias() : "";
        Object id = row.getPkValue();
        if (!table.isEmpty()) {
            String key = key(type);
            if (!insert) {
                out.add(new Object[] {"delete from " + table + " where " + key + " = ?", new Object[] {id}});
                if (row.getValueNames().contains(links)) {
                    out.add(new Object[] {"delete from " + table + "_LK where " + key + " = ?", new Object[] {id}});
                }
            } else {
                List<String> columns = new ArrayList<>();
                List<Object> values = new ArrayList<>();
                columns.add(key);
                values.add(id);
                if (parentColumn != null) {
                    columns.add(parentColumn);
                    values.add(parentId);
                }
                for (IDataEntityProperty p : type.getProperties()) {
                    if (!p.getAlias().isEmpty() && !(p instanceof DynamicCollectionProperty) && !p.getName().equals(type.getPrimaryKeyName())) {
                        columns.add(p.getAlias());
                        values.add(row.getValueNames().contains(p.getName()) ? MemoryStore.output(row.get(p.getName())) : null);
                    }
                }
                out.add(insert(table, columns, values));
                if (row.getValueNames().contains(links)) {
                    for (DynamicObject link : row.getDynamicObjectCollection(links)) {
                        List<Object> linkValues = new ArrayList<>();
                        linkValues.add(id);
                        for (String c : new String[] {"_stableid", "_sbillid", "_sid"}) {
                            linkValues.add(MemoryStore.output(link.get(links + c)));
                        }
                        out.add(insert(table + "_LK", Arrays.asList(key, "fstableid", "fsbillid", "fsid"), linkValues));
                    }
                }
            }
        }
        for (IDataEntityProperty p : new ArrayList<>(type.getProperties())) {
            if (p instanceof MulBasedataProp) {
                String rowsTable = p.getAlias();
                if (rowsTable.isEmpty()) {
                    continue;
                }
                String key = key(type);
                if (!insert) {
                    out.add(new Object[] {"delete from " + rowsTable + " where " + key + " = ?", new Object[] {id}});
                    continue;
                }
                for (DynamicObject r : row.getDynamicObjectCollection(p.getName())) {
                    Object ref = r.get(MulBasedataProp.BASEDATA_ID_ID);
                    out.add(insert(rowsTable, Arrays.asList(key, MulBasedataProp.BASEDATA_ID),
                            Arrays.asList(id, ref != null ? ref : MemoryStore.output(r.get(MulBasedataProp.BASEDATA_ID)))));
                }
            } else if (p instanceof DynamicCollectionProperty && row.getValueNames().contains(p.getName())) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                String itemParent = itemType instanceof EntityType ? ((EntityType) itemType).getParentColumn() : null;
                boolean hasTable = itemType instanceof EntityType && !((EntityType) itemType).getAlias().isEmpty();
                for (DynamicObject r : row.getDynamicObjectCollection(p.getName())) {
                    collect(itemType, r, p.getName() + "_lk", hasTable && itemParent == null ? key(type) : itemParent, id, insert, out);
                }
            }
        }
    }

    private static Object[] insert(String table, List<String> columns, List<Object> values) {
        StringBuilder sql = new StringBuilder("insert into ").append(table).append(" (").append(String.join(", ", columns))
                .append(") values (");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        return new Object[] {sql.append(')').toString(), values.toArray()};
    }

    /** The column of the type's primary key. */
    private static String key(DynamicObjectType type) {
        DynamicProperty pk = type.getProperty(type.getPrimaryKeyName());
        if (pk == null || pk.getAlias().isEmpty()) {
            throw new IllegalStateException("the shape of " + type.getName() + " names no column of its key");
        }
        return pk.getAlias();
    }

    // ---- raw SQL

    /** A statement of raw SQL ran: where it changed a table of a multi-select field, the records read their rows back. */
    public static void ran(String sql) {
        Matcher m = WRITE.matcher(sql);
        if (WRITING.get() == null && m.find()) {
            MemoryStore.tableChanged(m.group(1));
        }
    }

    /** Whether rows of the type (or of its entries) keep a multi-select field in the table. */
    static boolean keepsRowsIn(DynamicObjectType type, String table) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof MulBasedataProp ? table.equalsIgnoreCase(p.getAlias())
                    : p instanceof DynamicCollectionProperty
                            && keepsRowsIn(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), table)) {
                return true;
            }
        }
        return false;
    }

    /** The row's multi-select fields kept in the table (and those of its entries' rows) take the table's rows. */
    static void reread(DynamicObject row, String table) {
        for (IDataEntityProperty p : new ArrayList<>(row.getDynamicObjectType().getProperties())) {
            if (p instanceof MulBasedataProp && table.equalsIgnoreCase(p.getAlias())) {
                List<Object> ids = DB.query(ROUTE, "select fbasedataid from " + table + " where " + key(row.getDynamicObjectType()) + " = ?",
                        new Object[] {row.getPkValue()}, rs -> {
                            List<Object> found = new ArrayList<>();
                            while (rs.next()) {
                                found.add(rs.getLong(1));
                            }
                            return found;
                        });
                DynamicObjectCollection rows = row.getDynamicObjectCollection(p.getName());
                rows.clear();
                for (Object id : ids) {
                    DynamicObject r = rows.addNew();
                    r.set(MulBasedataProp.BASEDATA_ID, MemoryStore.stored(((MulBasedataProp) p).getBaseEntityId(), id));
                    r.set(MulBasedataProp.BASEDATA_ID_ID, id);
                }
            } else if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp) && row.getValueNames().contains(p.getName())) {
                for (DynamicObject r : row.getDynamicObjectCollection(p.getName())) {
                    reread(r, table);
                }
            }
        }
    }
}
