// Stand-in for the host platform: the links between source and target bills, as the store records them
// (entity "botp_link": sbillentity, sbillid, sentryentity, sentryid, tbillentity, tbillid, tentryentity, tentryid).
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {

    static final String LINKS = "botp_link";

    /** Records that the target bill (row) was made from the source bill (row). */
    public static void addLink(String sourceEntity, Object sourceBillId, String sourceEntry, Object sourceEntryId,
            String targetEntity, Object targetBillId, String targetEntry, Object targetEntryId) {
        DynamicObject link = MemoryStore.newObject(LINKS);
        link.set("sbillentity", sourceEntity);
        link.set("sbillid", MemoryStore.key(sourceBillId));
        link.set("sentryentity", sourceEntry);
        link.set("sentryid", MemoryStore.key(sourceEntryId));
        link.set("tbillentity", targetEntity);
        link.set("tbillid", MemoryStore.key(targetBillId));
        link.set("tentryentity", targetEntry);
        link.set("tentryid", MemoryStore.key(targetEntryId));
        MemoryStore.saveOne(link);
    }

    /** The source bills of the target bills: source entity -> source bill ids. */
    public static Map<String, HashSet<Long>> findSourceBills(String targetEntity, Long[] targetBillIds) {
        return collect(new QFilter("tbillentity", "=", targetEntity).and("tbillid", "in", targetBillIds), "sbillentity", "sbillid");
    }

    /** The target bills made from the source bills: target entity -> target bill ids. */
    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntity, Long[] sourceBillIds) {
        return collect(new QFilter("sbillentity", "=", sourceEntity).and("sbillid", "in", sourceBillIds), "tbillentity", "tbillid");
    }

    private static Map<String, HashSet<Long>> collect(QFilter filter, String entityField, String idField) {
        Map<String, HashSet<Long>> map = new HashMap<String, HashSet<Long>>();
        for (DynamicObject link : MemoryStore.find(LINKS, new QFilter[] {filter})) {
            String entity = link.getString(entityField);
            HashSet<Long> ids = map.get(entity);
            if (ids == null) {
                ids = new HashSet<Long>();
                map.put(entity, ids);
            }
            ids.add(link.getLong(idField));
        }
        return map;
    }
}
