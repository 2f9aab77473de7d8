// Stand-in for the host platform: the conversion engine behind push and draw (builds target bills from source bills).
package kd.bos.entity.botp.runtime;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.ConvertRuleElement.EntryMap;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.cache.RedisModelCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Builds target bills from source bills, one target bill a source bill (or the source bills that share the
 * values of the rule's group fields):
 * <ol>
 * <li>the rule from the source to the target entity (the registry's "convert SOURCE TARGET" line, or a
 * rule without plug-ins, with its data file, see {@link ConvertRuleElement}), its convert plug-ins get
 * {@code initVariable};</li>
 * <li>{@code beforeBuildRowCondition} (and for a draw {@code afterBuildDrawFilter}): the plug-ins' filters
 * narrow the selected source rows;</li>
 * <li>{@code afterBuildQueryParemeter}: the source field keys to read (the same-named fields, the rule's
 * source fields, and what the plug-ins add); the source rows are read, one a row of the driving entry (the
 * rule's first entry map; without a rule file the first entry that source and target both have) or one a
 * bill, and {@code afterGetSourceData};</li>
 * <li>the target bills and their driving-entry rows are created ({@code afterCreateTarget}), the same-named
 * fields are copied and the rule's field maps and other entry maps applied ({@code afterFieldMapping}), the
 * links to the source rows are made ({@code afterCreateLink}) and {@code afterConvert}.</li>
 * </ol>
 * Each target bill and entry row carries its source rows as "ConvertSource"; the targets are cached
 * under page ids ({@link ConvertOperationResult#getCachePageIds()}).
 */
public final class ConvertRunner {

    /** Fields that identify or state a bill; a new target bill does not take them from its source. */
    private static final Set<String> NOT_COPIED = new HashSet<>(java.util.Arrays.asList(
            "id", "billno", "billstatus", "seq", "multilanguagetext", "creator", "createtime", "modifier", "modifytime",
            "auditor", "auditdate", "formid"));

    private static long pageCounter;

    private ConvertRunner() {
    }

    public static ConvertOperationResult push(PushArgs args) {
        return push(args, null);
    }

    /** A push by a form's push operation: the rule's fields of that operation are mapped too. */
    public static ConvertOperationResult push(PushArgs args, String operateKey) {
        return run(ConvertOpType.Push, args.getSourceEntityNumber(), args.getTargetEntityNumber(), args.getRuleId(),
                args.getSelectedRows(), null, operateKey);
    }

    /** A draw into the bill of the target page: the bill open on that page, else the one cached under its page id. */
    public static ConvertOperationResult draw(DrawArgs args) {
        String pageId = args.getTargetPageId();
        kd.bos.mvc.form.FormView open = pageId == null ? null : kd.bos.mvc.form.FormView.findView(pageId);
        DynamicObject targetBill = open != null && open.getModel() != null && open.getModel().getDataEntity() != null
                ? open.getModel().getDataEntity() : pageId == null ? null : RedisModelCache.get(pageId);
        return draw(args, targetBill);
    }

    /**
     * A draw into the given bill (the bill of the target page; the plug-ins' draw filters read it): the rows
     * the draw makes are added to that bill, whose header stays, and the result holds that one bill.
     */
    public static ConvertOperationResult draw(DrawArgs args, DynamicObject targetBill) {
        return run(ConvertOpType.Draw, args.getSourceEntityNumber(), args.getTargetEntityNumber(), args.getRuleId(),
                args.getSelectedRows(), targetBill, null);
    }

    /** The filter that the rule's plug-ins put on the source list of a draw into this target bill (null: none). */
    public static QFilter buildDrawFilter(String sourceEntityNumber, String targetEntityNumber, DynamicObject targetBill) {
        ConvertRuleElement rule = rule(sourceEntityNumber, targetEntityNumber, null);
        List<AbstractConvertPlugIn> plugins = plugins(rule, ConvertOpType.Draw);
        AfterBuildDrawFilterEventArgs e = new AfterBuildDrawFilterEventArgs(targetBill);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterBuildDrawFilter(e);
        }
        return e.getPlugFilter();
    }

    static ConvertRuleElement rule(String source, String target, String ruleId) {
        ConvertRuleElement rule = ruleId == null ? null : ConvertRuleCache.loadRule(ruleId);
        if (rule == null || !rule.getSourceEntityNumber().equals(source) || !rule.getTargetEntityNumber().equals(target)) {
            List<ConvertRuleElement> rules = ConvertRuleCache.loadRules(source, target);
            rule = rules.isEmpty()
                    ? new ConvertRuleElement(ConvertRuleCache.ruleId(source, target), source, target,
                            Collections.<String>emptyList())
                    : rules.get(0);
        }
        return rule;
    }

    static List<AbstractConvertPlugIn> plugins(ConvertRuleElement rule, ConvertOpType opType) {
        BillEntityType srcType = billType(rule.getSourceEntityNumber());
        BillEntityType tgtType = billType(rule.getTargetEntityNumber());
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String className : rule.getPlugins()) {
            try {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(className).newInstance();
                plugin.setContext(rule, opType, srcType, tgtType);
                plugins.add(plugin);
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("cannot create convert plug-in " + className + " of rule " + rule.getId(), e);
            }
        }
        return plugins;
    }

    static BillEntityType billType(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return type instanceof BillEntityType ? (BillEntityType) type : null;
    }

    /** Runs the conversion; a plug-in's exception stops it, and its message is the result's message. */
    private static ConvertOperationResult run(ConvertOpType opType, String source, String target, String ruleId,
            List<ListSelectedRow> selectedRows, DynamicObject drawTarget, String operateKey) {
        try {
            return convert(opType, source, target, ruleId, selectedRows, drawTarget, operateKey);
        } catch (RuntimeException e) {
            ConvertOperationResult failed = new ConvertOperationResult(source, target);
            failed.setSuccess(false);
            failed.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
            return failed;
        }
    }

    private static ConvertOperationResult convert(ConvertOpType opType, String source, String target, String ruleId,
            List<ListSelectedRow> selectedRows, DynamicObject drawTarget, String operateKey) {
        ConvertOperationResult result = new ConvertOperationResult(source, target);
        if (target.equals(kd.bos.mvc.form.FormLayouts.entityOf(target + "_mob"))) {
            // the target's mobile form (TARGET_mob, holding the target entity) shows it on mobile
            result.setTargetMobFormId(target + "_mob");
        }
        ConvertRuleElement rule = rule(source, target, ruleId);
        Map<String, Object> headFields = rule.getHeadFields(operateKey);
        List<AbstractConvertPlugIn> plugins = plugins(rule, opType);
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(source);
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(target);

        InitVariableEventArgs init = new InitVariableEventArgs(rule, opType);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.initVariable(init);
        }

        // 1. the selected source rows, narrowed by the plug-ins' filters
        List<ListSelectedRow> rows = selectedRows == null ? new ArrayList<ListSelectedRow>() : selectedRows;
        BeforeBuildRowConditionEventArgs cond = new BeforeBuildRowConditionEventArgs(rows);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.beforeBuildRowCondition(cond);
        }
        List<QFilter> filters = new ArrayList<>(cond.getCustQFilters());
        if (opType == ConvertOpType.Draw && drawTarget != null) {
            AfterBuildDrawFilterEventArgs drawFilter = new AfterBuildDrawFilterEventArgs(drawTarget);
            for (AbstractConvertPlugIn plugin : plugins) {
                plugin.afterBuildDrawFilter(drawFilter);
            }
            if (drawFilter.getPlugFilter() != null) {
                filters.add(drawFilter.getPlugFilter());
            }
        }
        Set<Object> billIds = new LinkedHashSet<>();
        Set<Long> selectedEntryIds = new HashSet<>();
        for (ListSelectedRow row : rows) {
            billIds.add(row.getPrimaryKeyValue());
            Long entryId = BFTracker.toLong(row.getEntryPrimaryKeyValue());
            if (entryId != null && entryId != 0L) {
                selectedEntryIds.add(entryId);
            }
        }
        if (billIds.isEmpty()) {
            result.setSuccess(false);
            result.setMessage("No source bill is selected.");
            return result;
        }

        // 2. the driving entry (the rule's first entry map), and the fields: same-named header fields and
        // fields of the driving entry, the rule's source fields (its maps alone are the field maps), and what plug-ins add
        DynamicObject[] sourceBills = BusinessDataServiceHelper.load(billIds.toArray(), srcType);
        List<EntryMap> maps = rule.getEntryMaps();
        String drivingEntry;
        String targetEntry;
        if (maps == null) {
            drivingEntry = drivingEntry(srcType, tgtType, sourceBills);
            targetEntry = drivingEntry;
        } else {
            drivingEntry = maps.isEmpty() ? null : maps.get(0).getSource();
            targetEntry = maps.isEmpty() ? null : maps.get(0).getTarget();
        }
        Map<String, Object> rowFields = maps == null || maps.isEmpty()
                ? Collections.<String, Object>emptyMap() : maps.get(0).getFields();
        List<String> headerNames = headerNames(srcType, sourceBills);
        List<FieldMapItem> fieldMaps = rule.getFieldMapPolicy().getFieldMaps();
        fieldMaps.clear();
        List<String> fields = new ArrayList<>();
        fields.add("id");
        for (String name : headerNames) {
            if (!fields.contains(name) && (knowsNoFields(tgtType) || tgtType.getProperties().containsKey(name))) {
                fields.add(name);
            }
        }
        if (drivingEntry != null) {
            fields.add(drivingEntry + ".id");
            for (String name : entryNames(srcType, drivingEntry, sourceBills)) {
                if (targetEntry != null && targetEntryHas(tgtType, targetEntry, name) && !"id".equals(name)) {
                    addField(fields, drivingEntry + "." + name, drivingEntry, headerNames);
                }
            }
        }
        for (Map<String, Object> mapped : java.util.Arrays.asList(headFields, rowFields)) {
            for (Map.Entry<String, Object> map : mapped.entrySet()) {
                if (map.getValue() instanceof String) {
                    addField(fields, (String) map.getValue(), drivingEntry, headerNames);
                    fieldMaps.add(new FieldMapItem((String) map.getValue(), map.getKey()));
                }
            }
        }
        for (String key : rule.getReads()) {
            addField(fields, key, drivingEntry, headerNames);
        }
        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs(fields);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterBuildQueryParemeter(query);
        }

        // 3. which rows pass the filters
        Set<Long> passingBills = new HashSet<>();
        Set<Long> passingEntries = new HashSet<>();
        List<QFilter> all = new ArrayList<>(filters);
        all.add(0, new QFilter("id", "in", new ArrayList<>(billIds)));
        String select = drivingEntry == null ? "id" : "id," + drivingEntry + ".id";
        DynamicObjectCollection passing = QueryServiceHelper.query(source, select, all.toArray(new QFilter[0]));
        for (DynamicObject row : passing) {
            passingBills.add(BFTracker.toLong(row.get("id")));
            if (drivingEntry != null) {
                Long entryId = BFTracker.toLong(row.get(drivingEntry + ".id"));
                if (entryId != null) {
                    passingEntries.add(entryId);
                }
            }
        }

        // 4. the source rows; each that makes a target row knows its source entry row (or bill)
        EntryType rowType = new EntryType();
        rowType.setName(source);
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        for (String key : fields) {
            FieldProp prop = new FieldProp();
            prop.setName(key);
            rowType.registerSimpleProperty(prop);
            fldProperties.put(key, prop);
        }
        Map<DynamicObject, List<DynamicObject>> rowsOfBill = new LinkedHashMap<>();
        Map<DynamicObject, DynamicObject> entryOfRow = new LinkedHashMap<>();
        List<DynamicObject> sourceRows = new ArrayList<>();
        for (DynamicObject bill : sourceBills) {
            Long billId = BFTracker.toLong(bill.getPkValue());
            if (!passingBills.contains(billId)) {
                result.getReports().add(new ConvertReport(bill.getPkValue(), billNo(bill), false,
                        cond.getCustFilterDesc() != null ? cond.getCustFilterDesc()
                                : "The bill does not meet the conversion conditions."));
                continue;
            }
            List<DynamicObject> billRows = new ArrayList<>();
            if (drivingEntry == null) {
                DynamicObject row = sourceRow(rowType, fields, bill, null, null);
                billRows.add(row);
                entryOfRow.put(row, bill);
            } else {
                boolean entriesSelected = false;
                for (DynamicObject entryRow : bill.getDynamicObjectCollection(drivingEntry)) {
                    entriesSelected |= selectedEntryIds.contains(BFTracker.toLong(entryRow.getPkValue()));
                }
                for (DynamicObject entryRow : bill.getDynamicObjectCollection(drivingEntry)) {
                    Long entryId = BFTracker.toLong(entryRow.getPkValue());
                    if (!passingEntries.contains(entryId) || (entriesSelected && !selectedEntryIds.contains(entryId))) {
                        continue;
                    }
                    DynamicObject row = sourceRow(rowType, fields, bill, drivingEntry, entryRow);
                    billRows.add(row);
                    entryOfRow.put(row, entryRow);
                }
                if (billRows.isEmpty() && bill.getDynamicObjectCollection(drivingEntry).isEmpty()) {
                    billRows.add(sourceRow(rowType, fields, bill, null, null));
                }
            }
            if (billRows.isEmpty()) {
                result.getReports().add(new ConvertReport(bill.getPkValue(), billNo(bill), false,
                        cond.getCustFilterDesc() != null ? cond.getCustFilterDesc()
                                : "No row of the bill meets the conversion conditions."));
                continue;
            }
            rowsOfBill.put(bill, billRows);
            sourceRows.addAll(billRows);
        }
        AfterGetSourceDataEventArgs got = new AfterGetSourceDataEventArgs(sourceRows, fldProperties);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterGetSourceData(got);
        }

        // 5. the target bills (a source bill each, or one for the source bills that share the values of the
        // rule's group fields) and the rows of their driving entry, each with its source bill
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        Map<DynamicObject, List<DynamicObject>> sourcesOfTarget = new LinkedHashMap<>();
        Map<List<Object>, DynamicObject> targetOfGroup = new HashMap<>();
        Map<DynamicObject, List<DynamicObject[]>> targetEntryRows = new LinkedHashMap<>();
        Map<DynamicObject, ExtendedDataEntity> extOfTarget = new HashMap<>();
        for (Map.Entry<DynamicObject, List<DynamicObject>> entry : rowsOfBill.entrySet()) {
            DynamicObject sourceBill = entry.getKey();
            List<Object> group = new ArrayList<>();
            for (String field : rule.getGroupFields()) {
                group.add(read(sourceBill, null, null, field));
            }
            DynamicObject targetBill = group.isEmpty() ? null : targetOfGroup.get(group);
            if (targetBill == null) {
                targetBill = BusinessDataServiceHelper.newDynamicObject(target);
                ExtendedDataEntity extBill = new ExtendedDataEntity(targetBill, extOfTarget.size(), 0);
                extBill.setValue("ConvertSource", new ArrayList<DynamicObject>());
                set.add(target, extBill);
                extOfTarget.put(targetBill, extBill);
                sourcesOfTarget.put(targetBill, new ArrayList<DynamicObject>());
                targetEntryRows.put(targetBill, new ArrayList<DynamicObject[]>());
                targetOfGroup.put(group, targetBill);
            }
            sourcesOfTarget.get(targetBill).add(sourceBill);
            int billIndex = extOfTarget.get(targetBill).getDataEntityIndex();
            ((List<DynamicObject>) extOfTarget.get(targetBill).getValue("ConvertSource")).addAll(entry.getValue());
            if (targetEntry != null) {
                DynamicObjectCollection targetRows = targetBill.getDynamicObjectCollection(targetEntry);
                for (DynamicObject sourceRow : entry.getValue()) {
                    DynamicObject sourceEntryRow = entryOfRow.get(sourceRow);
                    if (sourceEntryRow == null) {
                        continue;
                    }
                    DynamicObject targetRow = targetRows.addNew();
                    targetRow.set("seq", targetRows.size());
                    ExtendedDataEntity extRow = new ExtendedDataEntity(targetRow, billIndex, targetRows.size() - 1);
                    List<DynamicObject> convertSource = new ArrayList<>();
                    convertSource.add(sourceRow);
                    extRow.setValue("ConvertSource", convertSource);
                    set.add(targetEntry, extRow);
                    targetEntryRows.get(targetBill).add(new DynamicObject[] {targetRow, sourceEntryRow, sourceBill});
                }
            }
        }
        AfterCreateTargetEventArgs created = new AfterCreateTargetEventArgs(set, fldProperties);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterCreateTarget(created);
        }

        // 6. the field maps: the header (from its first source bill), the driving rows, the rows of the rule's other entry maps
        Map<DynamicObject, List<Object[]>> otherRows = new LinkedHashMap<>();
        for (Map.Entry<DynamicObject, List<DynamicObject>> pair : sourcesOfTarget.entrySet()) {
            DynamicObject targetBill = pair.getKey();
            DynamicObject firstSource = pair.getValue().get(0);
            copyHeader(firstSource, targetBill, tgtType, drivingEntry, maps == null);
            map(headFields, firstSource, null, firstSource, targetBill);
            for (DynamicObject[] rowPair : targetEntryRows.get(targetBill)) {
                copyFields(rowPair[1], rowPair[0], entryType(tgtType, targetEntry));
                map(rowFields, rowPair[2], drivingEntry, rowPair[1], rowPair[0]);
            }
            List<Object[]> made = new ArrayList<>();
            for (int m = 1; maps != null && m < maps.size(); m++) {
                EntryMap entryMap = maps.get(m);
                // a target "ENTRY.SUBENTRY" (ENTRY the driving one): its rows go under each driving row, from that row's source row
                String[] path = entryMap.getTarget().split("\\.");
                String key = path[path.length - 1];
                DynamicObjectType itemType = path.length == 1 ? entryType(tgtType, key) : entryType(entryType(tgtType, path[0]), key);
                List<DynamicObject[]> owners = new ArrayList<>();
                if (path.length > 1) {
                    owners.addAll(targetEntryRows.get(targetBill));
                } else {
                    for (DynamicObject sourceBill : pair.getValue()) {
                        owners.add(new DynamicObject[] {targetBill, sourceBill, sourceBill});
                    }
                }
                for (DynamicObject[] owner : owners) {
                    DynamicObject sourceBill = owner[2];
                    DynamicObjectCollection targetRows = owner[0].getDynamicObjectCollection(key);
                    List<DynamicObject> from = entryMap.getSource() == null ? Collections.singletonList(owner[1])
                            : sourceBill.getDynamicObjectCollection(entryMap.getSource());
                    for (DynamicObject sourceRow : from) {
                        DynamicObject targetRow = targetRows.addNew();
                        targetRow.set("seq", targetRows.size());
                        copyFields(sourceRow, targetRow, itemType);
                        map(entryMap.getFields(), sourceBill, entryMap.getSource(), sourceRow, targetRow);
                        set.add(key, new ExtendedDataEntity(targetRow,
                                extOfTarget.get(targetBill).getDataEntityIndex(), targetRows.size() - 1));
                        made.add(new Object[] {entryMap, targetRow, sourceRow, sourceBill});
                    }
                }
            }
            otherRows.put(targetBill, made);
        }
        AfterFieldMappingEventArgs mapped = new AfterFieldMappingEventArgs(set, fldProperties);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterFieldMapping(mapped);
        }
        // the fields the entry maps compute from their target rows' own fields, such as a local amount from the plug-ins' rate
        for (EntryMap entryMap : maps == null ? Collections.<EntryMap>emptyList() : maps) {
            for (DynamicObject targetBill : entryMap.getComputed().isEmpty() ? Collections.<DynamicObject>emptySet()
                    : sourcesOfTarget.keySet()) {
                for (DynamicObject row : targetBill.getDynamicObjectCollection(entryMap.getTarget())) {
                    for (Map.Entry<String, String> field : entryMap.getComputed().entrySet()) {
                        BigDecimal value = AbstractFormDataModel.product(row, field.getValue());
                        if (value != null) {
                            row.set(field.getKey(), value);
                        }
                    }
                }
            }
        }

        // 7. the links: the target bill to its source bills, each target row to the source row it was made from
        TableDefine sourceHead = BFTracker.tableDefine(source, source);
        for (Map.Entry<DynamicObject, List<DynamicObject>> pair : sourcesOfTarget.entrySet()) {
            DynamicObject targetBill = pair.getKey();
            for (DynamicObject sourceBill : pair.getValue()) {
                BFTracker.addLinkRow(target, target, targetBill, sourceHead, sourceBill.getPkValue(), sourceBill.getPkValue());
            }
            for (DynamicObject[] rowPair : targetEntryRows.get(targetBill)) {
                link(source, target, targetEntry, rowPair[0], drivingEntry, rowPair[2], rowPair[1]);
            }
            for (Object[] made : otherRows.get(targetBill)) {
                EntryMap entryMap = (EntryMap) made[0];
                link(source, target, entryMap.getTarget().substring(entryMap.getTarget().lastIndexOf('.') + 1),
                        (DynamicObject) made[1], entryMap.getSource(),
                        (DynamicObject) made[3], (DynamicObject) made[2]);
            }
        }
        AfterCreateLinkEventArgs linked = new AfterCreateLinkEventArgs(set, fldProperties);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterCreateLink(linked);
        }
        AfterConvertEventArgs converted = new AfterConvertEventArgs(set, fldProperties);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterConvert(converted);
        }

        // 8. the result: the totals the target's shape declares follow the rows, the driving rows' first, then the header's
        // (a draw's rows join the bill drawn into)
        for (DynamicObject targetBill : sourcesOfTarget.keySet()) {
            for (DynamicObject[] rowPair : targetEntryRows.get(targetBill)) {
                AbstractFormDataModel.keepSums(rowPair[0], null);
            }
            AbstractFormDataModel.keepSums(targetBill, null);
        }
        if (opType == ConvertOpType.Draw && drawTarget != null && !sourcesOfTarget.isEmpty()) {
            addRows(drawTarget, sourcesOfTarget.keySet());
            String pageId = newPageId();
            RedisModelCache.put(pageId, drawTarget);
            result.getCachePageIds().add(pageId);
        }
        for (Map.Entry<DynamicObject, List<DynamicObject>> pair : sourcesOfTarget.entrySet()) {
            if (opType != ConvertOpType.Draw || drawTarget == null) {
                String pageId = newPageId();
                RedisModelCache.put(pageId, pair.getKey());
                result.getCachePageIds().add(pageId);
            }
            for (DynamicObject sourceBill : pair.getValue()) {
                result.getReports().add(new ConvertReport(sourceBill.getPkValue(), billNo(sourceBill), true, ""));
            }
        }
        result.setSuccess(!sourcesOfTarget.isEmpty());
        if (sourcesOfTarget.isEmpty()) {
            result.setMessage(cond.getCustFilterDesc() != null ? cond.getCustFilterDesc()
                    : "No selected row meets the conversion conditions.");
        }
        return result;
    }

    /** Adds the entry rows (and link rows) of the bills a draw made to the bill drawn into, after its own rows. */
    private static void addRows(DynamicObject bill, java.util.Collection<DynamicObject> made) {
        for (DynamicObject target : made) {
            for (String name : new ArrayList<>(target.getValueNames())) {
                Object rows = target.get(name);
                if (!(rows instanceof DynamicObjectCollection)
                        || target.getDynamicObjectType().getProperty(name).getClass().getSimpleName().startsWith("MulBasedata")) {
                    continue;
                }
                DynamicObjectCollection into = bill.getDynamicObjectCollection(name);
                for (DynamicObject row : new ArrayList<>((DynamicObjectCollection) rows)) {
                    into.add(row);
                    if (row.containsProperty("seq")) {
                        row.set("seq", into.size());
                    }
                }
            }
        }
    }

    /** Adds a source field key to read; a key of the driving entry names its field alone too, where the header has no field of that name. */
    private static void addField(List<String> fields, String key, String drivingEntry, List<String> headerNames) {
        if (!fields.contains(key)) {
            fields.add(key);
        }
        String name = key.substring(key.indexOf('.') + 1);
        if (drivingEntry != null && key.equals(drivingEntry + "." + name) && !name.contains(".") && !"id".equals(name)
                && !headerNames.contains(name) && !fields.contains(name)) {
            fields.add(name);
        }
    }

    /** Sets the target row's mapped fields from the source row (an entry row of entry, or the bill). */
    private static void map(Map<String, Object> maps, DynamicObject bill, String entry, DynamicObject sourceRow,
            DynamicObject targetRow) {
        for (Map.Entry<String, Object> map : maps.entrySet()) {
            Object value = map.getValue() instanceof Object[] ? ((Object[]) map.getValue())[0]
                    : value(bill, entry, sourceRow == bill ? null : sourceRow, (String) map.getValue());
            assign(targetRow, map.getKey(), value);
        }
    }

    /** Sets a value in the type of the target's field (a number as text, a key as a number, ...). */
    private static void assign(DynamicObject target, String name, Object value) {
        DynamicProperty p = target.getDynamicObjectType().getProperty(name);
        Class<?> type = p == null ? null : p.getPropertyType();
        if (value instanceof LocaleString && type != LocaleString.class) {
            value = ((LocaleString) value).getLocaleValue();
        }
        if (value != null && !(value instanceof DynamicObject) && type != null) {
            if (type == String.class) {
                value = value.toString();
            } else if (type == Long.class) {
                value = BFTracker.toLong(value);
            } else if (type == BigDecimal.class && !value.toString().isEmpty()) {
                value = new BigDecimal(value.toString());
            }
        }
        target.set(name, value);
    }

    private static void link(String source, String target, String targetKey, DynamicObject targetRow, String sourceKey,
            DynamicObject sourceBill, DynamicObject sourceRow) {
        TableDefine sourceTable = BFTracker.tableDefine(source, sourceKey == null ? source : sourceKey);
        Object sourceRowId = sourceRow == sourceBill ? sourceBill.getPkValue() : sourceRow.getPkValue();
        BFTracker.addLinkRow(target, targetKey, targetRow, sourceTable, sourceBill.getPkValue(), sourceRowId);
    }

    private static synchronized String newPageId() {
        pageCounter++;
        return "botp-" + pageCounter;
    }

    private static String billNo(DynamicObject bill) {
        Object no = bill.containsProperty("billno") ? bill.get("billno") : null;
        return no == null ? null : no.toString();
    }

    /** Whether the type does not know its fields (no shape ships for it): then every source field is taken. */
    private static boolean knowsNoFields(DynamicObjectType type) {
        return !(type instanceof EntityType) || !((EntityType) type).isShaped();
    }

    /** The names of the source header's plain fields (from the type, or from the loaded bills). */
    private static List<String> headerNames(DynamicObjectType type, DynamicObject[] bills) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                names.add(p.getName());
            }
        }
        for (DynamicObject bill : bills) {
            for (IDataEntityProperty p : bill.getDynamicObjectType().getProperties()) {
                if (!(p instanceof DynamicCollectionProperty) && !names.contains(p.getName())) {
                    names.add(p.getName());
                }
            }
        }
        return names;
    }

    private static List<String> entryNames(DynamicObjectType type, String entry, DynamicObject[] bills) {
        List<String> names = new ArrayList<>();
        DynamicObjectType itemType = entryType(type, entry);
        if (itemType != null) {
            for (IDataEntityProperty p : itemType.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    names.add(p.getName());
                }
            }
        }
        for (DynamicObject bill : bills) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(entry);
            for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
                if (!(p instanceof DynamicCollectionProperty) && !names.contains(p.getName())) {
                    names.add(p.getName());
                }
            }
        }
        return names;
    }

    private static DynamicObjectType entryType(DynamicObjectType type, String entry) {
        if (type == null || entry == null) {
            return null;
        }
        IDataEntityProperty p = type.getProperties().get(entry);
        return p instanceof DynamicCollectionProperty
                ? ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() : null;
    }

    private static boolean targetEntryHas(DynamicObjectType tgtType, String entry, String field) {
        DynamicObjectType itemType = entryType(tgtType, entry);
        return knowsNoFields(itemType) || itemType.getProperties().containsKey(field);
    }

    /** The first entry that the target has and the source bills fill, else the first it has (or, when the target knows no fields, the source's first entry). */
    private static String drivingEntry(DynamicObjectType srcType, DynamicObjectType tgtType, DynamicObject[] bills) {
        List<String> sourceEntries = new ArrayList<>();
        for (IDataEntityProperty p : srcType.getProperties()) {
            if (isEntry(p)) {
                sourceEntries.add(p.getName());
            }
        }
        for (DynamicObject bill : bills) {
            for (IDataEntityProperty p : bill.getDynamicObjectType().getProperties()) {
                if (isEntry(p) && !sourceEntries.contains(p.getName())) {
                    sourceEntries.add(p.getName());
                }
            }
        }
        if (knowsNoFields(tgtType)) {
            return sourceEntries.isEmpty() ? null : sourceEntries.get(0);
        }
        String first = null;
        for (IDataEntityProperty p : tgtType.getProperties()) {
            if (isEntry(p) && sourceEntries.contains(p.getName())) {
                // the rows come from the first shared entry that the source bills fill
                for (DynamicObject bill : bills) {
                    if (!bill.getDynamicObjectCollection(p.getName()).isEmpty()) {
                        return p.getName();
                    }
                }
                first = first == null ? p.getName() : first;
            }
        }
        return first;
    }

    /**
     * Whether a property is an entry (rows of their own): not a multi-select base-data field (rows of
     * fbasedataid) and not the link rows of a converted row.
     */
    private static boolean isEntry(IDataEntityProperty p) {
        if (!(p instanceof DynamicCollectionProperty) || p instanceof MulBasedataProp || p.getName().endsWith("_lk")) {
            return false;
        }
        DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
        return itemType == null || !itemType.getProperties().containsKey(MulBasedataProp.BASEDATA_ID);
    }

    /** A flat source row: the value of each field key, read through entries and references. */
    private static DynamicObject sourceRow(DynamicObjectType rowType, List<String> fields, DynamicObject bill,
            String entry, DynamicObject entryRow) {
        DynamicObject row = new DynamicObject(rowType);
        for (String key : fields) {
            row.set(key, read(bill, entry, entryRow, key));
        }
        return row;
    }

    private static Object read(DynamicObject bill, String entry, DynamicObject entryRow, String key) {
        Object value = value(bill, entry, entryRow, key);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            value = rows.isEmpty() ? null : rows.get(0);
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /**
     * The value of a source field key: of the bill's header, of the entry row ("entry.field", or a field of the
     * entry named alone), through references ("company.name"); a field of another entry is read from its first row.
     */
    private static Object value(DynamicObject bill, String entry, DynamicObject entryRow, String key) {
        String[] parts = key.split("\\.");
        Object current = bill;
        for (int i = 0; i < parts.length; i++) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            DynamicObject obj = (DynamicObject) current;
            String part = parts[i];
            if (obj == bill && part.equals(entry) && i < parts.length - 1) {
                current = entryRow;
                continue;
            }
            if (obj == bill && entryRow != null && !bill.containsProperty(part) && entryRow.containsProperty(part)) {
                // a field of the driving entry named by its key alone
                obj = entryRow;
            } else if (!obj.containsProperty(part)) {
                return null;
            }
            Object value = obj.get(part);
            if (value instanceof DynamicObjectCollection && i < parts.length - 1) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                value = rows.isEmpty() ? null : rows.get(0);
            }
            current = value;
        }
        return current;
    }

    /** Copies the same-named plain fields of the source header (each in its target field's type), and (copyEntries) the other same-named entries row by row. */
    private static void copyHeader(DynamicObject source, DynamicObject target, DynamicObjectType tgtType, String drivingEntry,
            boolean copyEntries) {
        for (IDataEntityProperty p : new ArrayList<>(source.getDynamicObjectType().getProperties())) {
            String name = p.getName();
            if (NOT_COPIED.contains(name) || name.equals(drivingEntry) || name.endsWith("_lk")) {
                continue;
            }
            boolean known = knowsNoFields(tgtType) || tgtType.getProperties().containsKey(name);
            if (!known) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                if (!(p instanceof DynamicCollectionProperty) || !copyEntries) {
                    continue;
                }
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                DynamicObjectType itemType = entryType(tgtType, name);
                for (DynamicObject sourceRow : (DynamicObjectCollection) value) {
                    copyFields(sourceRow, targetRows.addNew(), itemType);
                }
            } else if (value != null) {
                assign(target, name, value);
            }
        }
    }

    private static void copyFields(DynamicObject source, DynamicObject target, DynamicObjectType targetType) {
        for (IDataEntityProperty p : new ArrayList<>(source.getDynamicObjectType().getProperties())) {
            String name = p.getName();
            if (NOT_COPIED.contains(name) || p instanceof DynamicCollectionProperty) {
                continue;
            }
            if (!knowsNoFields(targetType) && !targetType.getProperties().containsKey(name)) {
                continue;
            }
            Object value = source.get(name);
            if (value != null && !(value instanceof DynamicObjectCollection)) {
                assign(target, name, value);
            }
        }
    }
}
