// Stand-in for the host platform: the entity types by entity number, built from the entity shapes that ship in resources.
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.botp.runtime.BFTracker;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;

/**
 * An entity type is built once from its shape, the resource {@code entity/ENTITYNUMBER.json}:
 * <pre>
 * { "kind": "bill" | "basedata" | "main",          (default: bill)
 *   "displayName": "...", "mainOrg": "org", "numberProperty": "number", "appId": "...",
 *   "fields":  { "billno": "text", "company": "org", "currency": "basedata:bd_currency",
 *                "amount": { "type": "amount", "scale": 2, "mustInput": true },
 *                "status": { "type": "combo", "items": [ { "value": "A", "name": "..." } ] } },
 *   "entries": { "expenseentryentity": { "displayName": "...", "rows": 1, "fields": { ... }, "entries": { ... } } } }
 * </pre>
 * Field types: text, localetext (text by language), textarea, decimal, amount, integer, long, boolean, date, combo, itemclasstype,
 * basedata:ENTITY, mulbasedata:ENTITY, itemclass (with "typeProp"), user, org, currency; a field may give
 * "displayName", "mustInput", "maxLength", "scale", "orgProp", "sum" (a total that the host keeps as the sum of an
 * entry's field, "ENTRY.FIELD", or of the product of a row's two fields, "ENTRY.FIELD*FIELD", on the object holding the entry), "default" (a base-data default: its function
 * parameter JSON, {"id": ...} the record of a new bill, "currentuser" on a user field: the signed-in user, "currentorg" on an
 * organisation field: the signed-in organisation; of another field: its value). An entry's "rows": the rows a new object starts with. An entity without a shape gets an empty bill type; its properties are added when first set.
 * The header and each entry may name the table the store keeps their rows in ("table") and the column of each field
 * ("columns": {"id": "fid", "applier": "fapplierid"}; a multi-select field names the table of its rows, which hold the
 * owner's key column and fbasedataid); an entry's rows hold their parent's key in "parentColumn" (else the parent's key
 * column), and the link rows of a header or entry row go to the table's "_LK" table.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        if (entityNumber == null) {
            return null;
        }
        synchronized (TYPES) {
            MainEntityType type = TYPES.get(entityNumber);
            if (type == null) {
                JSONObject shape = readShape(entityNumber);
                type = newMainType(entityNumber, shape);
                // cached before the fields are built, so that references back to this entity find it
                TYPES.put(entityNumber, type);
                if (shape != null) {
                    fill(type, shape, false);
                }
            }
            return type;
        }
    }

    /** The table of an entity's header (entityKey = the entity number) or of one of its entries. */
    public static TableDefine loadTableDefine(String entityNumber, String entityKey) {
        return BFTracker.tableDefine(entityNumber, entityKey);
    }

    private static JSONObject readShape(String entityNumber) {
        return readResource("entity/" + entityNumber + ".json");
    }

    /** A JSON resource that ships with the application (a shape, a conversion rule), its keys in their order; null when there is none. */
    public static JSONObject readResource(String resource) {
        InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            return null;
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = input.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    private static MainEntityType newMainType(String entityNumber, JSONObject shape) {
        String kind = shape == null ? null : shape.getString("kind");
        MainEntityType type;
        if ("basedata".equals(kind)) {
            BasedataEntityType basedata = new BasedataEntityType(entityNumber);
            if (shape.getString("numberProperty") != null) {
                basedata.setNumberProperty(shape.getString("numberProperty"));
            }
            if (shape.getString("nameProperty") != null) {
                basedata.setNameProperty(shape.getString("nameProperty"));
            }
            type = basedata;
        } else if ("main".equals(kind)) {
            type = new MainEntityType(entityNumber);
        } else {
            type = new BillEntityType(entityNumber);
        }
        if (shape != null) {
            type.setMainOrg(shape.getString("mainOrg"));
            type.setAppId(shape.getString("appId"));
        }
        return type;
    }

    private static void fill(EntityType type, JSONObject shape, boolean entry) {
        type.setShaped(true);
        if (shape.getString("displayName") != null) {
            type.setDisplayName(new LocaleString(shape.getString("displayName")));
        }
        LongProp id = new LongProp();
        id.setName("id");
        id.setPrimaryKey(true);
        type.registerSimpleProperty(id);
        if (entry) {
            type.registerSimpleProperty(new DynamicSimpleProperty("seq", Integer.class, 0));
        }
        JSONObject fields = shape.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                Object def = fields.get(name);
                JSONObject field = def instanceof JSONObject ? (JSONObject) def : new JSONObject();
                String kind = def instanceof String ? (String) def : field.getString("type");
                DynamicProperty prop = newField(name, kind == null ? "text" : kind, field);
                if (field.getString("displayName") != null) {
                    prop.setDisplayName(new LocaleString(field.getString("displayName")));
                }
                prop.setParent(type);
                type.addProperty(prop);
            }
        }
        JSONObject entries = shape.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                EntryType itemType = new EntryType(name);
                itemType.setParent(type);
                fill(itemType, entries.getJSONObject(name), true);
                itemType.setDefaultRows(entries.getJSONObject(name).getIntValue("rows"));
                EntryProp prop = entry ? new SubEntryProp(name, itemType) : new EntryProp(name, itemType);
                if (itemType.getDisplayName() != null) {
                    prop.setDisplayName(itemType.getDisplayName());
                }
                type.registerCollectionProperty(prop);
            }
        }
        type.setAlias(shape.getString("table"));
        type.setParentColumn(shape.getString("parentColumn"));
        JSONObject columns = shape.getJSONObject("columns");
        if (columns != null) {
            for (String name : columns.keySet()) {
                DynamicProperty prop = type.getProperty(name);
                if (prop == null) {
                    throw new IllegalStateException("the shape of " + type.getName() + " gives a column to no field " + name);
                }
                prop.setAlias(columns.getString(name));
            }
        }
        type.endShape();
    }

    private static DynamicProperty newField(String name, String kind, JSONObject field) {
        String ref = null;
        int colon = kind.indexOf(':');
        if (colon > 0) {
            ref = kind.substring(colon + 1);
            kind = kind.substring(0, colon);
        }
        if (ref == null) {
            ref = field.getString("entity");
        }
        DynamicProperty prop;
        switch (kind) {
            case "textarea":
                prop = text(new TextAreaProp(), field);
                break;
            case "decimal":
                prop = decimal(new DecimalProp(), field);
                break;
            case "amount":
                prop = decimal(new AmountProp(), field);
                break;
            case "integer":
                prop = new IntegerProp();
                break;
            case "long":
                prop = new LongProp();
                break;
            case "boolean":
                prop = new BooleanProp();
                break;
            case "localetext":
                prop = new FieldProp(name, LocaleString.class, null);
                break;
            case "date":
                prop = new FieldProp(name, java.util.Date.class, null);
                break;
            case "combo":
                prop = combo(new ComboProp(), field);
                break;
            case "itemclasstype":
                prop = combo(new ItemClassTypeProp(), field);
                break;
            case "basedata":
                prop = basedata(new BasedataProp(), ref, field);
                break;
            case "itemclass":
                ItemClassProp itemClass = new ItemClassProp();
                itemClass.setTypePropName(field.getString("typeProp"));
                prop = basedata(itemClass, ref, field);
                break;
            case "user":
                prop = basedata(new UserProp(), ref, field);
                break;
            case "org":
                prop = basedata(new OrgProp(), ref, field);
                break;
            case "currency":
                prop = basedata(new CurrencyProp(), ref, field);
                break;
            case "mulbasedata":
                prop = new MulBasedataProp(name, ref);
                break;
            default:
                prop = text(new TextProp(), field);
                break;
        }
        prop.setName(name);
        if (prop instanceof FieldProp) {
            ((FieldProp) prop).setMustInput(field.getBooleanValue("mustInput"));
            ((FieldProp) prop).setSumOf(field.getString("sum"));
        }
        if (!(prop instanceof BasedataProp) && field.containsKey("default")) {
            prop.setDefaultValue(field.get("default"));
        }
        return prop;
    }

    private static TextProp text(TextProp prop, JSONObject field) {
        prop.setMaxLenth(field.getIntValue("maxLength"));
        return prop;
    }

    private static DecimalProp decimal(DecimalProp prop, JSONObject field) {
        if (field.containsKey("scale")) {
            prop.setScale(field.getIntValue("scale"));
        }
        return prop;
    }

    private static ComboProp combo(ComboProp prop, JSONObject field) {
        JSONArray items = field.getJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                ValueMapItem valueMapItem = new ValueMapItem(item.getString("imageKey"), item.getString("value"),
                        new LocaleString(item.getString("name")));
                if (item.containsKey("visible")) {
                    valueMapItem.setItemVisible(item.getBooleanValue("visible"));
                }
                prop.getComboItems().add(valueMapItem);
            }
        }
        return prop;
    }

    private static BasedataProp basedata(BasedataProp prop, String ref, JSONObject field) {
        if (ref != null) {
            prop.setBaseEntityId(ref);
        }
        prop.setMustInput(field.getBooleanValue("mustInput"));
        prop.setOrgProp(field.getString("orgProp"));
        if (field.getString("default") != null) {
            prop.setDefValue2(new FieldDefValue(null, field.getString("default")));
        }
        return prop;
    }
}
