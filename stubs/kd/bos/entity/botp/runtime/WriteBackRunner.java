// Stand-in for the host platform: the write-back after an operation on converted target bills (calls the write-back plug-ins).
package kd.bos.entity.botp.runtime;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.LinkSetItemElement;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.host.Registry;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Called by the store when an operation (save, submit, audit, delete, ...) has run on target bills.
 * The links of the bills' link rows are kept with the saved ids (a delete drops them, after its
 * write-back; a row gone from a saved bill takes back what it committed); then, for each source entity linked to the bills whose "writeback SOURCE TARGET" line
 * names plug-ins or whose conversion rule names write-backs: preparePropertys; beforeReadSourceBill; the
 * linked source bills are loaded; for each linked pair of rows the rule's write-backs commit the
 * change of the target row's amount since the last commit through that link (a deleted target takes
 * back all it committed), then afterCommitAmount and afterExcessCheck; when no row is in excess, the
 * source bills are saved and afterSaveSourceBill. Excess messages are answered and the source bills
 * are left unsaved: the caller fails the operation with them.
 */
public final class WriteBackRunner {

    private WriteBackRunner() {
    }

    /**
     * @param targetEntity the entity number of the bills the operation ran on
     * @param operateKey   the operation key
     * @param targets      the bills, after the operation's work (saved: they have their ids)
     * @return the excess messages that stop the operation (empty: none)
     */
    public static List<String> afterOperation(String targetEntity, String operateKey, DynamicObject[] targets) {
        List<String> errors = new ArrayList<>();
        if (targets == null || targets.length == 0) {
            return errors;
        }
        boolean delete = "delete".equalsIgnoreCase(operateKey);
        List<BFTracker.Link> dropped = new ArrayList<>();
        if (!delete) {
            BFTracker.commit(targetEntity, targets, dropped);
        }
        Object[] ids = new Object[targets.length];
        for (int i = 0; i < targets.length; i++) {
            ids[i] = targets[i].getPkValue();
        }
        List<BFTracker.Link> links = new ArrayList<>(BFTracker.linksOfTargets(targetEntity, null, ids));
        links.addAll(dropped);
        Map<String, List<BFTracker.Link>> bySource = new LinkedHashMap<>();
        for (BFTracker.Link link : links) {
            bySource.computeIfAbsent(link.sourceEntity, k -> new ArrayList<>()).add(link);
        }
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(targetEntity);
        for (Map.Entry<String, List<BFTracker.Link>> entry : bySource.entrySet()) {
            String sourceEntity = entry.getKey();
            List<String> classes = Registry.plugins(Registry.WRITEBACK, sourceEntity, targetEntity);
            List<String[]> amounts = ConvertRunner.rule(sourceEntity, targetEntity, null).getWriteBacks();
            if (classes.isEmpty() && amounts.isEmpty()) {
                continue;
            }
            MainEntityType sourceType = EntityMetadataCache.getDataEntityType(sourceEntity);
            List<AbstractWriteBackPlugIn> plugins = new ArrayList<>();
            for (String className : classes) {
                try {
                    AbstractWriteBackPlugIn plugin = (AbstractWriteBackPlugIn) Class.forName(className).newInstance();
                    plugin.setContext(operateKey, targetType, sourceType);
                    plugins.add(plugin);
                } catch (ReflectiveOperationException | ClassCastException e) {
                    throw new IllegalStateException("cannot create write-back plug-in " + className, e);
                }
            }
            errors.addAll(writeBack(plugins, amounts, delete, dropped, sourceType, targetType, targets, entry.getValue()));
        }
        if (delete && errors.isEmpty()) {
            BFTracker.removeTargets(targetEntity, ids);
        }
        return errors;
    }

    private static List<String> writeBack(List<AbstractWriteBackPlugIn> plugins, List<String[]> amounts, boolean delete,
            List<BFTracker.Link> dropped, MainEntityType sourceType, MainEntityType targetType, DynamicObject[] targets, List<BFTracker.Link> links) {
        List<String> errors = new ArrayList<>();
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs(new ArrayList<String>());
        for (AbstractWriteBackPlugIn plugin : plugins) {
            plugin.preparePropertys(prepare);
        }
        BeforeReadSourceBillEventArgs read = new BeforeReadSourceBillEventArgs(sourceType, new ArrayList<String>());
        for (AbstractWriteBackPlugIn plugin : plugins) {
            plugin.beforeReadSourceBill(read);
        }
        Set<Object> sourceIds = new LinkedHashSet<>();
        for (BFTracker.Link link : links) {
            sourceIds.add(link.row.getSId().getBillId());
        }
        DynamicObject[] sources = BusinessDataServiceHelper.load(sourceIds.toArray(), sourceType);
        Map<BFTracker.Link, Map<String, BigDecimal>> commits = new LinkedHashMap<>();
        for (BFTracker.Link link : links) {
            DynamicObject targetRow = null;
            EntityType targetRowType = null;
            for (DynamicObject target : targets) {
                if (same(target.getPkValue(), link.row.getId().getBillId())) {
                    targetRowType = entityType(targetType, link.targetKey);
                    targetRow = dropped.contains(link) ? new DynamicObject(targetRowType)
                            : row(target, link.targetKey, link.row.getId().getEntryId());
                    if (dropped.contains(link)) {
                        // the row is gone from the bill: it takes back what it committed
                        targetRow.setParent(target);
                    }
                    break;
                }
            }
            DynamicObject sourceRow = null;
            for (DynamicObject source : sources) {
                if (same(source.getPkValue(), link.row.getSId().getBillId())) {
                    sourceRow = row(source, link.sourceKey, link.row.getSId().getEntryId());
                    break;
                }
            }
            if (targetRow == null || sourceRow == null) {
                continue;
            }
            commits.put(link, commit(amounts, delete || dropped.contains(link), link, targetRow, sourceRow));
            LinkSetItemElement linkSetItem = new LinkSetItemElement(link.targetKey, link.sourceKey);
            for (AbstractWriteBackPlugIn plugin : plugins) {
                plugin.setCurrLinkSetItem(linkSetItem);
            }
            AfterCommitAmountEventArgs commit = new AfterCommitAmountEventArgs(targetRowType, targetRow, sourceRow);
            for (AbstractWriteBackPlugIn plugin : plugins) {
                plugin.afterCommitAmount(commit);
            }
            AfterExcessCheckEventArgs check = new AfterExcessCheckEventArgs(targetRowType, targetRow, sourceRow);
            for (AbstractWriteBackPlugIn plugin : plugins) {
                plugin.afterExcessCheck(check);
            }
            if (check.isExcess()) {
                errors.add(check.getMessage() == null ? "The write-back exceeds the source bill." : check.getMessage());
            }
        }
        if (!errors.isEmpty() || sources.length == 0) {
            return errors;
        }
        SaveServiceHelper.save(sources);
        for (Map.Entry<BFTracker.Link, Map<String, BigDecimal>> commit : commits.entrySet()) {
            commit.getKey().committed.putAll(commit.getValue());
        }
        AfterSaveSourceBillEventArgs saved = new AfterSaveSourceBillEventArgs(sourceType, sources);
        for (AbstractWriteBackPlugIn plugin : plugins) {
            plugin.afterSaveSourceBill(saved);
        }
        return errors;
    }

    /**
     * Commits the rule's write-backs between a linked pair of rows: each adds to (or subtracts from) the
     * source field what the target field changed by since the last commit through the link (a deleted
     * target: all it committed). Answers what is committed now.
     */
    private static Map<String, BigDecimal> commit(List<String[]> amounts, boolean delete, BFTracker.Link link,
            DynamicObject targetRow, DynamicObject sourceRow) {
        Map<String, BigDecimal> now = new HashMap<>();
        for (String[] amount : amounts) {
            String[] from = amount[0].split("\\.");
            String[] to = amount[1].split("\\.");
            if (!from[0].equals(link.targetKey) || !to[0].equals(link.sourceKey)) {
                continue;
            }
            String key = amount[0] + ">" + amount[1];
            BigDecimal value = delete ? BigDecimal.ZERO : nz(targetRow.getBigDecimal(from[1]));
            BigDecimal change = value.subtract(nz(link.committed.get(key)));
            BigDecimal source = nz(sourceRow.getBigDecimal(to[1]));
            sourceRow.set(to[1], "subtract".equals(amount[2]) ? source.subtract(change) : source.add(change));
            now.put(key, value);
        }
        return now;
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static boolean same(Object pk, Long id) {
        Long l = BFTracker.toLong(pk);
        return l != null && l.equals(id);
    }

    private static EntityType entityType(MainEntityType type, String key) {
        if (type == null) {
            return null;
        }
        return key == null ? type : type.getAllEntities().get(key);
    }

    /** The header (key = the entity number) or the entry row with this id, searched through all entries. */
    private static DynamicObject row(DynamicObject bill, String key, Long entryId) {
        if (key == null || key.equals(bill.getDataEntityType().getName())) {
            return bill;
        }
        return find(bill, key, entryId);
    }

    private static DynamicObject find(DynamicObject obj, String key, Long entryId) {
        for (IDataEntityProperty p : new ArrayList<>(obj.getDynamicObjectType().getProperties())) {
            if (!(p instanceof DynamicCollectionProperty)) {
                continue;
            }
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
            for (DynamicObject row : rows) {
                if (p.getName().equals(key) && same(row.getPkValue(), entryId)) {
                    return row;
                }
                DynamicObject sub = find(row, key, entryId);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }
}
