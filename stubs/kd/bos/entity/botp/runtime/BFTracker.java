// Stand-in for the host platform: the links between converted rows (target row to source row), kept in memory.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A link joins a target row to the source row it was converted from. A row is an entity's header
 * (entity key = the entity number, entry id = the bill id) or an entry row (entity key = the entry name).
 * Links are made by the conversion runner on the not yet saved target objects ({@link #addPending});
 * when the target bill is saved, {@link #commit} turns them into links with the saved ids.
 */
public final class BFTracker {

    /** A link with its entity numbers and keys. */
    public static final class Link {
        public final String targetEntity;
        public final String targetKey;
        public final String sourceEntity;
        public final String sourceKey;
        public final BFRow row;

        Link(String targetEntity, String targetKey, String sourceEntity, String sourceKey, BFRow row) {
            this.targetEntity = targetEntity;
            this.targetKey = targetKey;
            this.sourceEntity = sourceEntity;
            this.sourceKey = sourceKey;
            this.row = row;
        }
    }

    private static final class Pending {
        final String targetEntity;
        final String targetKey;
        final DynamicObject targetBill;
        final String sourceEntity;
        final String sourceKey;
        final Long sourceBillId;
        final Long sourceEntryId;

        Pending(String targetEntity, String targetKey, DynamicObject targetBill, String sourceEntity, String sourceKey,
                Long sourceBillId, Long sourceEntryId) {
            this.targetEntity = targetEntity;
            this.targetKey = targetKey;
            this.targetBill = targetBill;
            this.sourceEntity = sourceEntity;
            this.sourceKey = sourceKey;
            this.sourceBillId = sourceBillId;
            this.sourceEntryId = sourceEntryId;
        }
    }

    private static final Map<String, Long> TABLE_IDS = new HashMap<>();
    private static final Map<DynamicObject, List<Pending>> PENDING = new IdentityHashMap<>();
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
        }
        return new TableDefine(id, entityNumber, key);
    }

    /** Records that a target row (header or entry row of targetBill) comes from a source row. */
    public static synchronized void addPending(String targetEntity, String targetKey, DynamicObject targetRow,
            DynamicObject targetBill, String sourceEntity, String sourceKey, Long sourceBillId, Long sourceEntryId) {
        PENDING.computeIfAbsent(targetRow, k -> new ArrayList<>())
                .add(new Pending(targetEntity, targetKey, targetBill, sourceEntity, sourceKey, sourceBillId, sourceEntryId));
    }

    /** Whether a target row has links waiting for its bill to be saved. */
    public static synchronized boolean hasPending(DynamicObject targetRow) {
        return PENDING.containsKey(targetRow);
    }

    /**
     * Turns the waiting links of the saved target bills (and their entry rows) into links with the saved
     * ids; answers the new links.
     */
    public static synchronized List<Link> commit(DynamicObject[] targetBills) {
        List<Link> made = new ArrayList<>();
        Set<DynamicObject> bills = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        bills.addAll(Arrays.asList(targetBills));
        java.util.Iterator<Map.Entry<DynamicObject, List<Pending>>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<DynamicObject, List<Pending>> entry = it.next();
            DynamicObject targetRow = entry.getKey();
            for (Pending p : entry.getValue()) {
                if (!bills.contains(p.targetBill)) {
                    continue;
                }
                Long billId = toLong(p.targetBill.getPkValue());
                Long entryId = targetRow == p.targetBill ? billId : toLong(targetRow.getPkValue());
                if (billId == null || entryId == null) {
                    continue;
                }
                BFRowId id = new BFRowId(tableDefine(p.targetEntity, p.targetKey).getTableId(), billId, entryId);
                BFRowId sId = new BFRowId(tableDefine(p.sourceEntity, p.sourceKey).getTableId(), p.sourceBillId,
                        p.sourceEntryId);
                Link link = new Link(p.targetEntity, p.targetKey, p.sourceEntity, p.sourceKey, new BFRow(id, sId));
                boolean known = false;
                for (Link l : LINKS) {
                    if (l.row.getId().equals(id) && l.row.getSId().equals(sId)) {
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    LINKS.add(link);
                }
                made.add(link);
            }
            if (bills.contains(entry.getValue().get(0).targetBill)) {
                it.remove();
            }
        }
        return made;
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
