// Stand-in for the host platform: a conversion rule from a source entity to a target entity, with its field maps.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;

/**
 * A rule's data ships as the resource {@code botp/RULEID.json} (RULEID: SOURCE__TARGET):
 * <pre>
 * { "entries": [ { "source": "expenseentryentity", "target": "repaymententry",
 *                  "fields": { "loanbillno": "billno", "loanamount": "expenseentryentity.expebalanceamount" },
 *                  "computed": { "currexpenseamount": "expenseamount*exchangerate" } } ],
 *   "fields": { "description": "description", "sourcebilltype": { "value": "er_dailyloanbill" } },
 *   "operations": { "pushcontractchange": { "fields": { "detailtype": { "value": "biztype_changebill" } } } },
 *   "group": [ "applier", "company" ],
 *   "read": [ "accountentry.buildedamount" ],
 *   "writeback": [ { "from": "repaymententry.repayamount", "to": "expenseentryentity.expebalanceamount", "kind": "subtract" } ] }
 * </pre>
 * "entries": each row of the source entry (no "source": the source bill itself, one row) becomes a row
 * of the target entry, linked to it; the first entry map drives the conversion (a target row a source
 * row); a target "ENTRY.SUBENTRY" (ENTRY the first map's) puts the rows under each row of ENTRY (no
 * "source": one from the source row that row was made from). "fields": target field (of the header, or of the entry's row) from a source field key ("id",
 * "billno", "entry.field", "entry.id", "reference.field") or a constant ({"value": ...}); same-named
 * fields are copied too, though only the rule's own maps count as mapped. "computed": target row fields
 * that the product of the row's own fields gives once the plug-ins have mapped the fields (afterFieldMapping),
 * such as a local amount from the rate a plug-in sets. "operations": the header
 * fields that a push by that operation maps beside. "group": the source header fields whose values
 * the source bills of one target bill share (none: a target bill a source bill). "read": source fields
 * read along for the plug-ins. "writeback": when a target
 * row is saved, its field ("from") is added to or subtracted from the linked source row's field ("to");
 * deleting the target takes it back. A rule without a file fills the first entry that both bills share.
 */
public class ConvertRuleElement {

    /** One entry map: the rows of a source entry (null: the source bill) become rows of a target entry. */
    public static final class EntryMap {
        private final String source;
        private final String target;
        private final Map<String, Object> fields;
        private final Map<String, String> computed = new LinkedHashMap<>();

        EntryMap(String source, String target, Map<String, Object> fields) {
            this.source = source;
            this.target = target;
            this.fields = fields;
        }

        public String getSource() {
            return source;
        }

        public String getTarget() {
            return target;
        }

        public Map<String, Object> getFields() {
            return fields;
        }

        /** Target row field to the product of the row's own fields ("FIELD*FIELD"), once the plug-ins have mapped the fields. */
        public Map<String, String> getComputed() {
            return computed;
        }
    }

    private final String id;
    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private final List<String> plugins;
    private final FieldMapPolicy fieldMapPolicy = new FieldMapPolicy();
    private List<EntryMap> entryMaps;
    private final Map<String, Object> headFields = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> operationFields = new LinkedHashMap<>();
    private final List<String> groupFields = new ArrayList<>();
    private final List<String> reads = new ArrayList<>();
    private final List<String[]> writeBacks = new ArrayList<>();

    public ConvertRuleElement(String id, String sourceEntityNumber, String targetEntityNumber, List<String> plugins) {
        this.id = id;
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
        this.plugins = plugins;
        JSONObject data = EntityMetadataCache.readResource("botp/" + id + ".json");
        if (data != null) {
            entryMaps = new ArrayList<>();
            JSONArray entries = data.getJSONArray("entries");
            for (int i = 0; entries != null && i < entries.size(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                entryMaps.add(new EntryMap(entry.getString("source"), entry.getString("target"), fields(entry)));
                if (entry.getJSONObject("computed") != null) {
                    entryMaps.get(i).computed.putAll(entry.getJSONObject("computed").toJavaObject(Map.class));
                }
            }
            headFields.putAll(fields(data));
            JSONObject operations = data.getJSONObject("operations");
            for (String operation : operations == null ? Collections.<String>emptySet() : operations.keySet()) {
                operationFields.put(operation, fields(operations.getJSONObject(operation)));
            }
            if (data.getJSONArray("group") != null) {
                groupFields.addAll(data.getJSONArray("group").toJavaList(String.class));
            }
            if (data.getJSONArray("read") != null) {
                reads.addAll(data.getJSONArray("read").toJavaList(String.class));
            }
            JSONArray wbs = data.getJSONArray("writeback");
            for (int i = 0; wbs != null && i < wbs.size(); i++) {
                JSONObject wb = wbs.getJSONObject(i);
                writeBacks.add(new String[] {wb.getString("from"), wb.getString("to"), wb.getString("kind")});
            }
        }
    }

    private static Map<String, Object> fields(JSONObject owner) {
        Map<String, Object> fields = new LinkedHashMap<>();
        JSONObject json = owner.getJSONObject("fields");
        if (json != null) {
            for (Map.Entry<String, Object> field : json.entrySet()) {
                Object source = field.getValue();
                fields.put(field.getKey(), source instanceof JSONObject ? new Object[] {((JSONObject) source).get("value")} : source);
            }
        }
        return fields;
    }


    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return new LocaleString(sourceEntityNumber + " -> " + targetEntityNumber);
    }

    /** A rule that the registry names is in use. */
    public boolean isEnabled() {
        return true;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    /** The convert plug-in classes of the rule. */
    public List<String> getPlugins() {
        return plugins;
    }

    public FieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }

    /** The entry maps of the rule's file, the driving one first (null: the rule ships no file). */
    public List<EntryMap> getEntryMaps() {
        return entryMaps;
    }

    /**
     * Header field maps (target field to a source field key, or to a one-element array holding a constant) of a
     * conversion by the operation: the rule's, and those it names for the operation.
     */
    public Map<String, Object> getHeadFields(String operateKey) {
        Map<String, Object> fields = new LinkedHashMap<>(headFields);
        if (operationFields.containsKey(operateKey)) {
            fields.putAll(operationFields.get(operateKey));
        }
        return fields;
    }

    /** The source header fields whose values the source bills of one target bill share (empty: a target bill a source bill). */
    public List<String> getGroupFields() {
        return groupFields;
    }

    /** Source field keys read along for the plug-ins. */
    public List<String> getReads() {
        return reads;
    }

    /** The write-backs: {target row field key, source row field key, "add" or "subtract"}. */
    public List<String[]> getWriteBacks() {
        return Collections.unmodifiableList(writeBacks);
    }
}
