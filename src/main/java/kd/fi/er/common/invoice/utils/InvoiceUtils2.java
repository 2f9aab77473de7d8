/*
 * Pairs a bill's expense details with its invoice entries, grades each link as one-to-one,
 * one-to-many, many-to-one or many-to-many, and converts between entry ids and row indexes.
 * Results are cached per thread in static ThreadLocal maps that persist until the clear methods
 * run: row indexes by entry key, relations by page id and main view. Each read checks its cache
 * against the current rows or pairs and rebuilds on a difference, so edited rows are picked up
 * without clearing.
 */
package kd.fi.er.common.invoice.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.common.invoice.model.InvoiceRelation;
import kd.fi.er.common.invoice.model.RelationMainView;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;

/**
 * 发票与费用（差旅）明细的对应关系，以及分录 id 与行号的换算。
 * 对应关系取自发票明细分录（invoiceitementry：itementryid ↔ invoiceheadentryid，自动匹配）
 * 与发票费用关联分录（invoiceandexpense：expenseentryid ↔ invoiceentryid，手工关联）。
 * 行号按分录缓存在当前线程，使用前核对缓存的行仍是该 id，不符时重新计算。
 */
public class InvoiceUtils2 {

    /**
     * Per thread: entry key to a map from row primary key to row index; refreshed by getIndexes
     * with useCache true, or rebuilt when a lookup finds it stale.
     */
    private static final ThreadLocal<Map<String, Map<Long, Integer>>> INDEX_CACHE =
            ThreadLocal.withInitial(HashMap::new);
    /**
     * Per thread: "pageId#MAINVIEW" to the relations last built for that page and view, together
     * with the pairs they were built from.
     */
    private static final ThreadLocal<Map<String, RelationCache>> RELATION_CACHE =
            ThreadLocal.withInitial(HashMap::new);

    private InvoiceUtils2() {
    }

    /**
     * 分录的全部行号
     */
    public static int[] getIndexes(IDataModel model, String entryKey) {
        return getIndexes(model, entryKey, true);
    }

    /**
     * 分录的全部行号；useCache 为 true 时同时刷新该分录的 id 行号缓存
     */
    public static int[] getIndexes(IDataModel model, String entryKey, boolean useCache) {
        if (!hasEntry(model, entryKey)) {
            return new int[0];
        }
        int size = model.getEntryEntity(entryKey).size();
        // Indexes are just 0..size-1, so three rows give {0, 1, 2}; the model is read only for the
        // size.
        int[] indexes = new int[size];
        for (int i = 0; i < size; i++) {
            indexes[i] = i;
        }
        if (useCache) {
            INDEX_CACHE.get().put(entryKey, buildIndexMap(model, entryKey));
        }
        return indexes;
    }

    /**
     * 这些分录 id 所在的行号，按行号顺序
     */
    public static int[] getIndexes(IDataModel model, String entryKey, Set<Long> ids) {
        if (ids == null || ids.isEmpty() || !hasEntry(model, entryKey)) {
            return new int[0];
        }
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        Map<Long, Integer> indexMap = INDEX_CACHE.get().get(entryKey);
        // A cached map is reused only if it still places every requested id correctly and covers
        // every row; otherwise it is rebuilt and stored.
        if (indexMap == null || !valid(indexMap, rows, ids)) {
            indexMap = buildIndexMap(model, entryKey);
            INDEX_CACHE.get().put(entryKey, indexMap);
        }
        List<Integer> indexes = new ArrayList<>();
        // Ids not found in the entry are skipped, so the result can be shorter than ids.
        for (Long id : ids) {
            Integer index = indexMap.get(id);
            if (index != null) {
                indexes.add(index);
            }
        }
        // Sorted ascending whatever the set's order, so ids on rows 4 and 1 give {1, 4}.
        return indexes.stream().sorted().mapToInt(Integer::intValue).toArray();
    }

    private static boolean valid(Map<Long, Integer> indexMap, DynamicObjectCollection rows, Set<Long> ids) {
        for (Long id : ids) {
            Integer index = indexMap.get(id);
            if (index == null) {
                return false;
            }
            // The bound check comes first so that a map made before rows were removed cannot index
            // past the end.
            if (index >= rows.size() || !id.equals(rows.get(index).getPkValue())) {
                return false;
            }
        }
        // Catches rows added elsewhere: requested ids on rows 0 and 1 still match, but a third row
        // makes sizes 2 and 3 differ.
        return indexMap.size() == rows.size();
    }

    private static Map<Long, Integer> buildIndexMap(IDataModel model, String entryKey) {
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        Map<Long, Integer> indexMap = new HashMap<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Object pk = rows.get(i).getPkValue();
            if (pk instanceof Long) {
                indexMap.put((Long) pk, i);
            }
        }
        return indexMap;
    }

    public static void clearIndexesCache(String entryKey) {
        // Drops only this entry's map on the current thread; the next id lookup rebuilds it.
        INDEX_CACHE.get().remove(entryKey);
    }

    /**
     * 这些行的分录 id
     */
    public static List<Long> getPkValueSet(IDataModel model, String entryKey, int[] rowIndexes) {
        // Ids come back in the order of rowIndexes; out-of-range indexes and non-Long keys are
        // skipped, and a repeated index gives a repeated id.
        List<Long> ids = new ArrayList<>();
        if (rowIndexes == null || !hasEntry(model, entryKey)) {
            return ids;
        }
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        for (int rowIndex : rowIndexes) {
            if (rowIndex >= 0 && rowIndex < rows.size()) {
                Object pk = rows.get(rowIndex).getPkValue();
                if (pk instanceof Long) {
                    ids.add((Long) pk);
                }
            }
        }
        return ids;
    }

    /**
     * 手工关联的映射：发票分录 id → 费用明细 id，同时放入线程缓存 cacheKey
     */
    public static Map<Long, Set<Long>> nonAutoMapItemMappingInfoCache(IFormView view, IDataModel model, String cacheKey) {
        Map<Long, Set<Long>> mapping = new LinkedHashMap<>();
        if (hasEntry(model, "invoiceandexpense")) {
            for (DynamicObject relation : model.getEntryEntity("invoiceandexpense")) {
                // Keyed by invoice entry id in row order; several expense details of one invoice
                // entry collect together, a repeated link once.
                mapping.computeIfAbsent(relation.getLong("invoiceentryid"), key -> new LinkedHashSet<>())
                        .add(relation.getLong("expenseentryid"));
            }
        }
        // Stored even when empty, so cacheKey always holds the mapping of the latest call.
        ThreadCache.put(cacheKey, mapping);
        return mapping;
    }

    /**
     * 以费用明细（或发票）为主，每一条与另一方的关系
     */
    public static Map<Long, InvoiceRelation> getAllInvoiceRelationGroup(IFormView view, RelationMainView mainView) {
        IDataModel model = view.getModel();
        List<long[]> pairs = relationPairs(model);
        String cacheKey = view.getPageId() + "#" + mainView.name();
        RelationCache cache = RELATION_CACHE.get().get(cacheKey);
        // The cached map itself is returned, not a copy, so a caller that changes it changes what
        // later calls get.
        if (cache != null && samePairs(cache.pairs, pairs)) {
            return cache.relations;
        }
        Map<Long, InvoiceRelation> relations = buildRelations(pairs, mainView);
        RELATION_CACHE.get().put(cacheKey, new RelationCache(pairs, relations));
        return relations;
    }

    /**
     * 一条费用明细（或一张发票）与另一方的关系；没有关系时为 null
     */
    public static InvoiceRelation getInvoiceRelation(IFormView view, RelationMainView mainView, Long id) {
        return getAllInvoiceRelationGroup(view, mainView).get(id);
    }

    public static void clearCacheRelation() {
        RELATION_CACHE.get().clear();
    }

    /**
     * {费用明细 id, 发票分录 id}
     */
    private static List<long[]> relationPairs(IDataModel model) {
        // Automatic links are added before manual ones; a link present in both is kept once, at
        // its automatic position, through the "expense:invoice" keys in seen.
        Set<String> seen = new LinkedHashSet<>();
        List<long[]> pairs = new ArrayList<>();
        if (hasEntry(model, "invoiceitementry")) {
            for (DynamicObject item : model.getEntryEntity("invoiceitementry")) {
                addPair(pairs, seen, item.getLong("itementryid"), item.getLong("invoiceheadentryid"));
            }
        }
        if (hasEntry(model, "invoiceandexpense")) {
            for (DynamicObject relation : model.getEntryEntity("invoiceandexpense")) {
                addPair(pairs, seen, relation.getLong("expenseentryid"), relation.getLong("invoiceentryid"));
            }
        }
        return pairs;
    }

    private static void addPair(List<long[]> pairs, Set<String> seen, long expenseId, long invoiceId) {
        if (expenseId == 0L || invoiceId == 0L) {
            return;
        }
        if (seen.add(expenseId + ":" + invoiceId)) {
            pairs.add(new long[] {expenseId, invoiceId});
        }
    }

    private static boolean samePairs(List<long[]> a, List<long[]> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            // Order matters: the same pairs in another order count as a change and cause a
            // rebuild.
            if (a.get(i)[0] != b.get(i)[0] || a.get(i)[1] != b.get(i)[1]) {
                return false;
            }
        }
        return true;
    }

    private static Map<Long, InvoiceRelation> buildRelations(List<long[]> pairs, RelationMainView mainView) {
        Map<Long, Set<Long>> invoicesOfExpense = new HashMap<>();
        Map<Long, Set<Long>> expensesOfInvoice = new HashMap<>();
        for (long[] pair : pairs) {
            // Both directions come from every pair, so each id in one map's sets is a key of the
            // other and the lookup below finds it.
            invoicesOfExpense.computeIfAbsent(pair[0], key -> new LinkedHashSet<>()).add(pair[1]);
            expensesOfInvoice.computeIfAbsent(pair[1], key -> new LinkedHashSet<>()).add(pair[0]);
        }
        boolean expenseView = mainView == RelationMainView.VIEW_EXPENSE;
        // Swapping the maps decides which side keys the result and which side its links point to.
        Map<Long, Set<Long>> main = expenseView ? invoicesOfExpense : expensesOfInvoice;
        Map<Long, Set<Long>> other = expenseView ? expensesOfInvoice : invoicesOfExpense;
        Map<Long, InvoiceRelation> relations = new LinkedHashMap<>();
        for (Map.Entry<Long, Set<Long>> entry : main.entrySet()) {
            InvoiceRelation relation = new InvoiceRelation(mainView, entry.getKey());
            relation.getOtherViewIds().addAll(entry.getValue());
            // 另一方的每一项是否只对应这一项
            boolean othersOnlyThis = true;
            // Expense view, pairs {E1,I1}, {E1,I2}, {E2,I2}: E1 has two invoices (invoiceCount 2)
            // and I2 also serves E2 (expenseCount 2), giving IsNForN; E2 has only I2 but I2 has
            // two expenses, giving IsNForOne.
            for (Long otherId : entry.getValue()) {
                if (other.get(otherId).size() > 1) {
                    othersOnlyThis = false;
                    break;
                }
            }
            boolean oneOther = entry.getValue().size() == 1;
            // 以费用为主：费用数量在前；以发票为主：另一方是费用
            int expenseCount;
            int invoiceCount;
            if (expenseView) {
                invoiceCount = oneOther ? 1 : 2;
                expenseCount = othersOnlyThis ? 1 : 2;
            } else {
                expenseCount = oneOther ? 1 : 2;
                invoiceCount = othersOnlyThis ? 1 : 2;
            }
            relation.setRelationEnum(relationOf(expenseCount, invoiceCount));
            relations.put(entry.getKey(), relation);
        }
        return relations;
    }

    private static ItemInvoiceRelationEnum relationOf(int expenseCount, int invoiceCount) {
        // The counts are only 1 or 2, with 2 standing for more than one.
        if (expenseCount == 1) {
            return invoiceCount == 1 ? ItemInvoiceRelationEnum.IsOneForOne : ItemInvoiceRelationEnum.IsOneForN;
        }
        return invoiceCount == 1 ? ItemInvoiceRelationEnum.IsNForOne : ItemInvoiceRelationEnum.IsNForN;
    }

    /**
     * Keeps the pairs beside the relations so a later call can tell whether the bill's links
     * changed.
     */
    private static final class RelationCache {
        private final List<long[]> pairs;
        private final Map<Long, InvoiceRelation> relations;

        private RelationCache(List<long[]> pairs, Map<Long, InvoiceRelation> relations) {
            this.pairs = pairs;
            this.relations = relations;
        }
    }

    private static boolean hasEntry(IDataModel model, String entryKey) {
        return model.getProperty(entryKey) != null
                || (model.getDataEntity() != null && model.getDataEntity().containsProperty(entryKey));
    }
}
