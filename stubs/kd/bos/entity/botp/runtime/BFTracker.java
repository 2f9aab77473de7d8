// Stand-in for the host platform: the links between converted rows (target row to source row), kept in memory.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/**
 * A link joins a target row to the source row it was converted from. A row is an entity's header
 * (entity key = the entity number, entry id = the bill id) or an entry row (entity key = the entry name).
 * A target row carries its links as link rows, as the conversion makes them (and plug-ins may add):
 * the header in the entry "billhead_lk", an entry row of entry E in its entry "E_lk"; a link row holds
 * "..._lk_stableid" (the source table), "..._lk_sbillid" (the source bill) and "..._lk_sid" (the source
 * row). When the target bill is saved, {@link #commit} keeps the links of its link rows.
 */
public final class BFTracker {

    /** The entry of a header's link rows. */
    public static final String BILLHEAD_LK = "billhead_lk";

    /** A link with its entity numbers and keys. */
    public static final class Link {
        public final String targetEntity;
        public final String targetKey;
        public final String sourceEntity;
        public final String sourceKey;
        public final BFRow row;
        /** What the write-back has committed from the target row to the source row, by write-back ("from>to"). */
        public final Map<String, java.math.BigDecimal> committed = new HashMap<>();

        Link(String targetEntity, String targetKey, String sourceEntity, String sourceKey, BFRow row) {
            this.targetEntity = targetEntity;
            this.targetKey = targetKey;
            this.sourceEntity = sourceEntity;
            this.sourceKey = sourceKey;
            this.row = row;
        }

        @Override
        public String toString() {
            return targetEntity + "." + targetKey + " <- " + sourceEntity + "." + sourceKey + " " + row;
        }
    }

    private static final Map<String, Long> TABLE_IDS = new HashMap<>();
    private static final Map<Long, String[]> TABLES = new HashMap<>();
    private static final List<Link> LINKS = new ArrayList<>();

    private BFTracker() {
    }

    /** The table of an entity's header (entityKey = null or the entity number) or of one of its entries. */
    public static synchronized TableDefine tableDefine(String entityNumber, String entityKey) {
        String key = entityKey == null ? entityNumber : entityKey;
        String name = entityNumber + "." + key;
        Long id = TABLE_IDS.get(name);
        if (id == null) {
            id = (long) (TABLE_IDS.size() + 1);
            TABLE_IDS.put(name, id);
            TABLES.put(id, new String[] {entityNumber, key});
        }
        return new TableDefine(id, entityNumber, key);
    }

    /** The table with this id (null when no table has it). */
    public static synchronized TableDefine tableDefine(Long tableId) {
        String[] table = tableId == null ? null : TABLES.get(tableId);
        return table == null ? null : new TableDefine(tableId, table[0], table[1]);
    }

    /** The name of the link entry of a row of the entity key (the header's, or an entry row's). */
    public static String linkEntryName(String targetEntity, String entityKey) {
        return entityKey == null || entityKey.equals(targetEntity) ? BILLHEAD_LK : entityKey + "_lk";
    }

    /** Adds a link row to a target row: it comes from the source row of the source table. */
    public static void addLinkRow(String targetEntity, String entityKey, DynamicObject targetRow, TableDefine sourceTable,
            Object sourceBillId, Object sourceRowId) {
        String lk = linkEntryName(targetEntity, entityKey);
        DynamicObject linkRow = targetRow.getDynamicObjectCollection(lk).addNew();
        linkRow.set(lk + "_stableid", sourceTable.getTableId());
        linkRow.set(lk + "_sbillid", toLong(sourceBillId));
        linkRow.set(lk + "_sid", toLong(sourceRowId));
    }

    /**
     * Keeps the links of the link rows of saved target bills (and their entry rows), in place of the
     * links the bills had; answers the links kept, and adds to dropped the links the bills had no
     * more through which a write-back committed. A bill not saved yet (no id) is left out.
     */
    public static synchronized List<Link> commit(String targetEntity, DynamicObject[] targetBills, List<Link> dropped) {
        List<Link> made = new ArrayList<>();
        for (DynamicObject bill : targetBills) {
            Long billId = toLong(bill.getPkValue());
            if (billId == null || billId == 0L) {
                continue;
            }
            Map<String, Link> before = new HashMap<>();
            for (Link l : LINKS) {
                if (l.targetEntity.equals(targetEntity) && billId.equals(l.row.getId().getBillId())) {
                    before.put(l.toString(), l);
                }
            }
            LINKS.removeIf(l -> l.targetEntity.equals(targetEntity) && billId.equals(l.row.getId().getBillId()));
            int first = made.size();
            collect(targetEntity, targetEntity, bill, billId, made);
            // a link kept again keeps what the write-back committed through it; one not kept (its row is
            // gone) and that committed something is dropped
            for (Link l : made.subList(first, made.size())) {
                Link old = before.remove(l.toString());
                if (old != null) {
                    l.committed.putAll(old.committed);
                }
            }
            for (Link old : before.values()) {
                if (!old.committed.isEmpty()) {
                    dropped.add(old);
                }
            }
        }
        LINKS.addAll(made);
        return made;
    }

    private static void collect(String targetEntity, String entityKey, DynamicObject row, Long billId, List<Link> made) {
        String lk = linkEntryName(targetEntity, entityKey);
        Long rowId = entityKey.equals(targetEntity) ? billId : toLong(row.getPkValue());
        List<IDataEntityProperty> props = new ArrayList<>(row.getDynamicObjectType().getProperties());
        for (IDataEntityProperty p : props) {
            if (!(p instanceof DynamicCollectionProperty)) {
                continue;
            }
            String name = p.getName();
            DynamicObjectCollection rows = row.getDynamicObjectCollection(name);
            if (name.equals(lk)) {
                for (DynamicObject linkRow : rows) {
                    Link link = link(targetEntity, entityKey, billId, rowId, lk, linkRow);
                    if (link != null) {
                        made.add(link);
                    }
                }
            } else if (!name.endsWith("_lk")) {
                for (DynamicObject entryRow : rows) {
                    collect(targetEntity, name, entryRow, billId, made);
                }
            }
        }
    }

    private static Link link(String targetEntity, String entityKey, Long billId, Long rowId, String lk, DynamicObject linkRow) {
        TableDefine source = tableDefine(toLong(linkRow.get(lk + "_stableid")));
        Long sourceBillId = toLong(linkRow.get(lk + "_sbillid"));
        Long sourceRowId = toLong(linkRow.get(lk + "_sid"));
        if (source == null || rowId == null || rowId == 0L || sourceBillId == null || sourceBillId == 0L) {
            return null;
        }
        if (sourceRowId == null || sourceRowId == 0L) {
            sourceRowId = sourceBillId;
        }
        BFRowId id = new BFRowId(tableDefine(targetEntity, entityKey).getTableId(), billId, rowId);
        BFRowId sId = new BFRowId(source.getTableId(), sourceBillId, sourceRowId);
        return new Link(targetEntity, entityKey, source.getEntityNumber(), source.getEntityKey(), new BFRow(id, sId));
    }

    /** Drops the links of deleted target bills. */
    public static synchronized void removeTargets(String targetEntity, Object[] billIds) {
        Set<Long> ids = toLongs(billIds);
        LINKS.removeIf(l -> l.targetEntity.equals(targetEntity) && ids.contains(l.row.getId().getBillId()));
    }

    /** Every link whose target is one of these rows (bill ids when targetKey is null, else entry ids). */
    public static synchronized List<Link> linksOfTargets(String targetEntity, String targetKey, Object[] ids) {
        Set<Long> wanted = toLongs(ids);
        List<Link> found = new ArrayList<>();
        for (Link l : LINKS) {
            if (!l.targetEntity.equals(targetEntity)) {
                continue;
            }
            Long key = targetKey == null ? l.row.getId().getBillId() : l.row.getId().getEntryId();
            if ((targetKey == null || targetKey.equals(l.targetKey)) && wanted.contains(key)) {
                found.add(l);
            }
        }
        return found;
    }

    /** Every link whose source is one of these rows (bill ids when sourceKey is null, else entry ids). */
    public static synchronized List<Link> linksOfSources(String sourceEntity, String sourceKey, Object[] ids) {
        Set<Long> wanted = toLongs(ids);
        List<Link> found = new ArrayList<>();
        for (Link l : LINKS) {
            if (!l.sourceEntity.equals(sourceEntity)) {
                continue;
            }
            Long key = sourceKey == null ? l.row.getSId().getBillId() : l.row.getSId().getEntryId();
            if ((sourceKey == null || sourceKey.equals(l.sourceKey)) && wanted.contains(key)) {
                found.add(l);
            }
        }
        return found;
    }

    /** The source bills of target bills: source entity number to bill ids. */
    public static Map<String, HashSet<Long>> findSourceBills(String targetEntity, Object[] targetBillIds) {
        Map<String, HashSet<Long>> result = new LinkedHashMap<>();
        for (Link l : linksOfTargets(targetEntity, null, targetBillIds)) {
            result.computeIfAbsent(l.sourceEntity, k -> new HashSet<>()).add(l.row.getSId().getBillId());
        }
        return result;
    }

    /** The target bills of source bills: target entity number to bill ids. */
    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntity, Object[] sourceBillIds) {
        Map<String, HashSet<Long>> result = new LinkedHashMap<>();
        for (Link l : linksOfSources(sourceEntity, null, sourceBillIds)) {
            result.computeIfAbsent(l.targetEntity, k -> new HashSet<>()).add(l.row.getId().getBillId());
        }
        return result;
    }

    /** The links down from source rows (entry ids of sourceKey, or bill ids when sourceKey is null). */
    public static List<BFRow> loadTargetRowIds(String sourceEntity, String sourceKey, Object[] ids) {
        List<BFRow> rows = new ArrayList<>();
        for (Link l : linksOfSources(sourceEntity, sourceKey, ids)) {
            rows.add(l.row);
        }
        return rows;
    }

    /** The links up from target rows (entry ids of targetKey, or bill ids when targetKey is null). */
    public static List<BFRow> loadSourceRowIds(String targetEntity, String targetKey, Object[] ids) {
        List<BFRow> rows = new ArrayList<>();
        for (Link l : linksOfTargets(targetEntity, targetKey, ids)) {
            rows.add(l.row);
        }
        return rows;
    }

    static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Set<Long> toLongs(Object[] ids) {
        Set<Long> set = new HashSet<>();
        if (ids != null) {
            for (Object id : ids) {
                Long l = toLong(id);
                if (l != null) {
                    set.add(l);
                }
            }
        }
        return set;
    }
}
