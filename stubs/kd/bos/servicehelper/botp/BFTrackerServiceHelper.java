// Stand-in for the host platform: the links between source and target bills, as the conversion runner keeps them.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFTracker;

public class BFTrackerServiceHelper {

    /** The source bills of the target bills: source entity -> source bill ids. */
    public static Map<String, HashSet<Long>> findSourceBills(String targetEntity, Long[] targetBillIds) {
        return BFTracker.findSourceBills(targetEntity, targetBillIds);
    }

    /** The target bills made from the source bills: target entity -> target bill ids. */
    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntity, Long[] sourceBillIds) {
        return BFTracker.findTargetBills(sourceEntity, sourceBillIds);
    }

    /** The links down from the source entry rows (of the entry sourceEntryKey). */
    public static List<BFRow> loadTargetRowIds(String sourceEntity, String sourceEntryKey, Long[] sourceEntryIds) {
        return BFTracker.loadTargetRowIds(sourceEntity, sourceEntryKey, sourceEntryIds);
    }

    /** The links down from the source entry rows of the given source bills. */
    public static List<BFRow> loadTargetRowIds(String sourceEntity, String sourceEntryKey, Long[] sourceBillIds, Long[] sourceEntryIds,
            kd.bos.dataentity.OperateOption option) {
        Set<Long> bills = new HashSet<Long>(java.util.Arrays.asList(sourceBillIds));
        List<BFRow> rows = new ArrayList<BFRow>();
        for (BFRow row : BFTracker.loadTargetRowIds(sourceEntity, sourceEntryKey, sourceEntryIds)) {
            if (bills.contains(row.getSId().getBillId())) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The links down from the source bills, to the target entity when one is named. */
    public static List<BFRow> loadTargetRowIds(String sourceEntity, Long[] sourceBillIds, String targetEntity) {
        List<BFRow> rows = new ArrayList<BFRow>();
        for (BFTracker.Link link : BFTracker.linksOfSources(sourceEntity, null, sourceBillIds)) {
            if (targetEntity == null || targetEntity.equals(link.targetEntity)) {
                rows.add(link.row);
            }
        }
        return rows;
    }

    /** The links up from the target entry rows (of the entry targetEntryKey). */
    public static List<BFRow> loadSourceRowIds(String targetEntity, String targetEntryKey, Long[] targetEntryIds) {
        return BFTracker.loadSourceRowIds(targetEntity, targetEntryKey, targetEntryIds);
    }

    /** The links down from the source bills: the direct ones only, or also those of the bills made from them. */
    public static List<BFRow> loadBillLinkDown(String sourceEntity, Long[] sourceBillIds, boolean onlyDirect) {
        List<BFRow> rows = new ArrayList<BFRow>();
        Set<String> seen = new LinkedHashSet<String>();
        collectDown(sourceEntity, sourceBillIds, onlyDirect, rows, seen);
        return rows;
    }

    private static void collectDown(String entity, Long[] billIds, boolean onlyDirect, List<BFRow> rows, Set<String> seen) {
        Map<String, Set<Long>> next = new LinkedHashMap<String, Set<Long>>();
        for (BFTracker.Link link : BFTracker.linksOfSources(entity, null, billIds)) {
            if (!seen.add(link.row.toString())) {
                continue;
            }
            rows.add(link.row);
            Set<Long> ids = next.get(link.targetEntity);
            if (ids == null) {
                ids = new LinkedHashSet<Long>();
                next.put(link.targetEntity, ids);
            }
            ids.add(link.row.getId().getBillId());
        }
        if (!onlyDirect) {
            for (Map.Entry<String, Set<Long>> e : next.entrySet()) {
                collectDown(e.getKey(), e.getValue().toArray(new Long[0]), false, rows, seen);
            }
        }
    }

    /** The direct links down, by source bill id. */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String sourceEntity, Long[] sourceBillIds) {
        Map<Long, List<BFRow>> map = new LinkedHashMap<Long, List<BFRow>>();
        for (Long id : sourceBillIds) {
            map.put(id, new ArrayList<BFRow>());
        }
        for (BFTracker.Link link : BFTracker.linksOfSources(sourceEntity, null, sourceBillIds)) {
            List<BFRow> list = map.get(link.row.getSId().getBillId());
            if (list == null) {
                list = new ArrayList<BFRow>();
                map.put(link.row.getSId().getBillId(), list);
            }
            list.add(link.row);
        }
        return map;
    }
}
