// Stand-in for the host platform: the data model of a form.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Holds a form's data object. A field of the form is what its entity's shape declares: on the header,
 * in an entry, or in a sub-entry under the entry's current row; another key is refused, naming the
 * form and the key (the data objects themselves, as the store holds them, take any key). setValue
 * fires propertyChanged with the old and the new value (not between beginInit and endInit); entry
 * rows are created, inserted and deleted with their events.
 */
public class AbstractFormDataModel implements IDataModel {
    private final String entityId;
    private DynamicObject dataEntity;
    private MainEntityType entityType;
    private boolean entityTypeRead;
    private final List<IDataModelListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private String lastEntry;
    private String formId;
    private int initLevel;
    private boolean dataChanged;

    public AbstractFormDataModel(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void addDataModelListener(IDataModelListener listener) {
        listeners.add(listener);
    }

    // ---- the data object ----

    @Override
    public DynamicObject createNewData() {
        dataEntity = withDefaults(BusinessDataServiceHelper.newDynamicObject(entityId));
        addDefaultRows(dataEntity);
        // a new record's creator is the signed-in user
        if (dataEntity.getDynamicObjectType().getProperty("creator") != null) {
            long userId = kd.bos.context.RequestContext.get().getCurrUserId();
            DynamicObject user = kd.bos.data.MemoryStore.stored("bos_user", userId);
            dataEntity.set("creator", user != null ? user : (Object) userId);
        }
        currentRows.clear();
        dataChanged = false;
        return dataEntity;
    }

    /**
     * A new object with the base-data defaults of its shape: a user field the signed-in user ("currentuser"), an
     * organisation the signed-in one ("currentorg"), another field the record its default names ({"id": ...}); a bill
     * type the bill's default one (the bos_billtype of its entity marked isdefault).
     */
    private static DynamicObject withDefaults(DynamicObject obj) {
        kd.bos.context.RequestContext ctx = kd.bos.context.RequestContext.get();
        for (Object p : obj.getDynamicObjectType().getProperties()) {
            String def = p instanceof BasedataProp && ((BasedataProp) p).getDefValue2() != null
                    ? ((BasedataProp) p).getDefValue2().getFuncParameter() : null;
            Object id = "currentuser".equals(def) ? (Object) ctx.getCurrUserId() : "currentorg".equals(def) ? (Object) ctx.getOrgId()
                    : def != null && def.startsWith("{") ? com.alibaba.fastjson.JSON.parseObject(def).getLong("id") : null;
            if (id != null) {
                obj.set(((BasedataProp) p).getName(), BusinessDataServiceHelper.loadSingle(id, ((BasedataProp) p).getBaseEntityId()));
            } else if (p instanceof BasedataProp && "bos_billtype".equals(((BasedataProp) p).getBaseEntityId())) {
                obj.set(((BasedataProp) p).getName(), BusinessDataServiceHelper.loadSingle("bos_billtype", new kd.bos.orm.query.QFilter[] {
                    new kd.bos.orm.query.QFilter("billformid", "=", obj.getDataEntityType().getName()).and(new kd.bos.orm.query.QFilter("isdefault", "=", true))}));
            }
        }
        return obj;
    }

    /** The rows each entry of an object starts with, as its shape gives them; and those of their sub-entries. */
    private static void addDefaultRows(DynamicObject obj) {
        for (Object p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof kd.bos.entity.EntryType) {
                int rows = ((kd.bos.entity.EntryType) ((EntryProp) p).getItemType()).getDefaultRows();
                for (int i = 0; i < rows; i++) {
                    addDefaultRows(obj.getDynamicObjectCollection(((EntryProp) p).getName()).addNew());
                }
            }
        }
    }

    @Override
    public void load(Object pkValue) {
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(pkValue, entityId);
        if (loaded == null) {
            throw new IllegalStateException(entityId + " has no record " + pkValue);
        }
        setDataEntity(loaded);
    }

    /** Puts an object into the model in place of its data. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        dataChanged = false;
    }

    /** The form's data; before the form makes or loads it, a blank object of the entity with its defaults stands for it. */
    @Override
    public DynamicObject getDataEntity() {
        if (dataEntity == null) {
            dataEntity = withDefaults(BusinessDataServiceHelper.newDynamicObject(entityId));
        }
        return dataEntity;
    }

    /**
     * The argument is ignored in this stub, unlike the platform's model, where it decides whether
     * entry rows are included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return getDataEntity();
    }

    @Override
    public MainEntityType getDataEntityType() {
        if (!entityTypeRead) {
            entityTypeRead = true;
            try {
                entityType = MetadataServiceHelper.getDataEntityType(entityId);
            } catch (RuntimeException e) {
                entityType = null;
            }
        }
        if (entityType == null && dataEntity != null) {
            Object type = dataEntity.getDynamicObjectType();
            if (type instanceof MainEntityType) {
                return (MainEntityType) type;
            }
        }
        return entityType;
    }

    /** The entity type a plug-in built for the form: what it registered on the shape's is the form's too. */
    public void setDataEntityType(MainEntityType type) {
        for (EntityType entity : type.getAllEntities().values()) {
            entity.endShape();
        }
        entityType = type;
        entityTypeRead = true;
        places = null;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        List<Location> at = key == null ? null : places().get(key.toLowerCase());
        return at == null ? null : typeAt(at.get(0)).getProperties().get(key);
    }

    // ---- where a field lives ----

    /** Where the form's shape puts a field: the entry (and sub-entry) that hold it; the header when both are null. */
    static final class Location {
        final String entry;
        final String subEntry;

        Location(String entry, String subEntry) {
            this.entry = entry;
            this.subEntry = subEntry;
        }

        /** The entry whose rows hold the field: the sub-entry where there is one. */
        String rows() {
            return subEntry != null ? subEntry : entry;
        }
    }

    private static final Location HEADER = new Location(null, null);

    /** Where the shape declares each key (lower case): the header first, then entries, then sub-entries. */
    private Map<String, List<Location>> places;
    /** The entry that holds each entry the shape declares (lower case): "" for an entry of the header. */
    private Map<String, String> parents;

    /** Names the form whose data the model holds, in the errors of keys its shape lacks. */
    public void setFormId(String formId) {
        this.formId = formId;
    }

    private Map<String, List<Location>> places() {
        if (places == null) {
            places = new HashMap<>();
            parents = new HashMap<>();
            MainEntityType type = getDataEntityType();
            if (type != null) {
                // every form's data has its primary key, shaped or not
                places.put(type.getPrimaryKeyName().toLowerCase(), new ArrayList<>(java.util.Collections.singletonList(HEADER)));
                for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
                    EntityType entity = e.getValue();
                    Object parent = entity.getParent();
                    Location at;
                    if (entity == type) {
                        at = HEADER;
                    } else if (parent == type && type.declares(e.getKey())) {
                        at = new Location(e.getKey(), null);
                        parents.put(e.getKey().toLowerCase(), "");
                    } else if (parent instanceof EntityType && ((EntityType) parent).getParent() == type
                            && ((EntityType) parent).declares(e.getKey()) && type.declares(((EntityType) parent).getName())) {
                        at = new Location(((EntityType) parent).getName(), e.getKey());
                        parents.put(e.getKey().toLowerCase(), ((EntityType) parent).getName());
                    } else {
                        continue;
                    }
                    for (IDataEntityProperty p : entity.getProperties()) {
                        if (entity.declares(p.getName()) && !(at == HEADER && p.getName().equalsIgnoreCase(type.getPrimaryKeyName()))) {
                            places.computeIfAbsent(p.getName().toLowerCase(), k -> new ArrayList<>()).add(at);
                        }
                    }
                    // the host keeps the links of each row to the rows it was converted from: billhead_lk, ENTRY_lk
                    String links = entity == type ? "billhead_lk" : e.getKey().toLowerCase() + "_lk";
                    places.computeIfAbsent(links, k -> new ArrayList<>()).add(at);
                }
            }
        }
        return places;
    }

    /** The type of the header, entry or sub-entry at a place of the shape. */
    private EntityType typeAt(Location at) {
        MainEntityType type = getDataEntityType();
        return at.entry == null ? type : type.getAllEntities().get(at.rows());
    }

    /** As the host refuses a key that the form's shape lacks. */
    private IllegalArgumentException refused(String key) {
        String form = formId != null ? formId : entityId;
        return new IllegalArgumentException(form + " has no field " + key
                + (form.equals(entityId) ? "" : " (entity " + entityId + ")"));
    }

    /**
     * Where a field stands. A key the shape puts in several places stands, without a row index, on the
     * header where it has one; with a parent row index in a sub-entry; with a row index (or on no
     * header) in the entry last worked in, else the first entry whose rows reach the index, else the
     * first entry. Refused when the shape lacks it.
     */
    private Location locate(String key, int rowIndex, int parentRowIndex) {
        List<Location> at = places().get(key.toLowerCase());
        if (at == null) {
            throw refused(key);
        }
        if (at.size() == 1 || rowIndex < 0 && at.get(0) == HEADER) {
            return at.get(0);
        }
        Location reaching = null;
        Location first = null;
        for (Location l : at) {
            if (l == HEADER || parentRowIndex >= 0 && l.subEntry == null) {
                continue;
            }
            if (l.rows().equalsIgnoreCase(lastEntry)) {
                return l;
            }
            first = first == null ? l : first;
            if (reaching == null && l.subEntry == null && headerEntry(l.entry).size() > rowIndex) {
                reaching = l;
            }
        }
        return reaching != null ? reaching : first != null ? first : at.get(at.size() - 1);
    }

    /** Whether the shape puts a field in the rows of an entry. */
    private boolean heldBy(String entryKey, String key) {
        for (Location at : places().getOrDefault(key.toLowerCase(), new ArrayList<>())) {
            if (at.entry != null && at.rows().equalsIgnoreCase(entryKey)) {
                return true;
            }
        }
        return false;
    }

    /** The entry that holds an entry of the shape ("" for the header's own); refused when the shape lacks it. */
    private String parentOf(String entryKey) {
        places();
        String parent = entryKey == null ? null : parents.get(entryKey.toLowerCase());
        if (parent == null) {
            throw refused(entryKey);
        }
        return parent;
    }

    private DynamicObjectCollection headerEntry(String entry) {
        return getDataEntity().getDynamicObjectCollection(entry);
    }

    /** The sub-entry under a row of its entry (its current row when parentRow is negative). */
    private DynamicObjectCollection subEntryOf(String entry, String sub, int parentRow) {
        DynamicObjectCollection parents = headerEntry(entry);
        int r = parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(entry);
        if (r < 0 || r >= parents.size()) {
            return null;
        }
        return parents.get(r).getDynamicObjectCollection(sub);
    }

    // ---- values ----

    @Override
    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        return getValue(key, rowIndex, -1);
    }

    @Override
    public Object getValue(String key, int rowIndex, int parentRowIndex) {
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object value = getValue(key.substring(0, dot), rowIndex, parentRowIndex);
            for (String part : key.substring(dot + 1).split("\\.")) {
                if (!(value instanceof DynamicObject) || !((DynamicObject) value).containsProperty(part)) {
                    return null;
                }
                value = ((DynamicObject) value).get(part);
            }
            return value;
        }
        if (!places().containsKey(key.toLowerCase()) && key.toLowerCase().endsWith("_id") && key.length() > 3
                && baseEntityOf(key.substring(0, key.length() - 3)) != null) {
            // "x_id" of a base-data field x is the id of the record it holds
            Object ref = getValue(key.substring(0, key.length() - 3), rowIndex, parentRowIndex);
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
        }
        Target t = target(key, rowIndex, parentRowIndex, false);
        return t == null ? null : t.obj.get(key);
    }

    /** The object a field's value stands on, with the row indexes the change reports. */
    private static final class Target {
        final DynamicObject obj;
        final int row;
        final int parentRow;

        Target(DynamicObject obj, int row, int parentRow) {
            this.obj = obj;
            this.row = row;
            this.parentRow = parentRow;
        }
    }

    private Target target(String key, int rowIndex, int parentRowIndex, boolean forSet) {
        getDataEntity();
        Location loc = locate(key, rowIndex, parentRowIndex);
        if (forSet && loc.entry != null) {
            lastEntry = loc.rows();
        }
        if (loc.entry == null) {
            return new Target(dataEntity, 0, 0);
        }
        if (loc.subEntry == null) {
            DynamicObjectCollection rows = headerEntry(loc.entry);
            int r = rowIndex >= 0 ? rowIndex : getEntryCurrentRowIndex(loc.entry);
            if (r < 0 || r >= rows.size()) {
                if (forSet) {
                    throw new IndexOutOfBoundsException(loc.entry + " has no row " + r + " for " + key);
                }
                return null;
            }
            return new Target(rows.get(r), r, 0);
        }
        int parent = parentRowIndex >= 0 ? parentRowIndex : getEntryCurrentRowIndex(loc.entry);
        DynamicObjectCollection rows = subEntryOf(loc.entry, loc.subEntry, parent);
        int r = rowIndex >= 0 ? rowIndex : getEntryCurrentRowIndex(loc.subEntry);
        if (rows == null || r < 0 || r >= rows.size()) {
            if (forSet) {
                throw new IndexOutOfBoundsException(loc.subEntry + " has no row " + r + " for " + key);
            }
            return null;
        }
        return new Target(rows.get(r), r, parent);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        setValue(key, value, rowIndex, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex, int parentRowIndex) {
        if (key.endsWith("_id") && key.length() > 3 && baseEntityOf(key.substring(0, key.length() - 3)) != null) {
            setValue(key.substring(0, key.length() - 3), value, rowIndex, parentRowIndex);
            return;
        }
        Target t = target(key, rowIndex, parentRowIndex, true);
        if (t == null) {
            throw new IllegalStateException("the form has no data for " + key);
        }
        Object newValue = toFieldValue(key, value, t.obj);
        Object oldValue = t.obj.containsProperty(key) ? t.obj.get(key) : null;
        t.obj.set(key, newValue);
        dataChanged = true;
        if (t.row >= 0) {
            keepSums((DynamicObject) t.obj.getParent(), t.obj.getDataEntityType().getName());
        }
        if (initLevel == 0 && !sameValue(oldValue, newValue)) {
            ChangeData change = new ChangeData(t.row, t.parentRow, t.obj, oldValue, newValue);
            PropertyChangedArgs e = new PropertyChangedArgs(this, key, getProperty(key), new ChangeData[] {change});
            for (IDataModelListener l : new ArrayList<>(listeners)) {
                l.propertyChanged(e);
            }
        }
    }

    /**
     * The totals that the shape declares as sums over an entry ("sum": "ENTRY.FIELD", or "ENTRY.FIELD*FIELD" of the
     * product of a row's two fields) on the object holding the entry (the header, or the row an entry's entry is under)
     * follow its rows; entryKey null: of every entry.
     */
    public static void keepSums(DynamicObject owner, String entryKey) {
        if (owner == null) {
            return;
        }
        for (IDataEntityProperty p : owner.getDataEntityType().getProperties()) {
            String sumOf = p instanceof FieldProp ? ((FieldProp) p).getSumOf() : null;
            if (sumOf == null || sumOf.indexOf('.') < 0 || entryKey != null && !sumOf.startsWith(entryKey + ".")) {
                continue;
            }
            String entry = sumOf.substring(0, sumOf.indexOf('.'));
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject row : owner.getDynamicObjectCollection(entry)) {
                BigDecimal value = product(row, sumOf.substring(entry.length() + 1));
                total = value == null ? total : total.add(value);
            }
            owner.set(p.getName(), total);
        }
    }

    /** The product of the row's fields "FIELD*FIELD..." (null: one of them is empty). */
    public static BigDecimal product(DynamicObject row, String fields) {
        BigDecimal value = BigDecimal.ONE;
        for (String field : fields.split("\\*")) {
            BigDecimal factor = row.getBigDecimal(field);
            value = value == null || factor == null ? null : value.multiply(factor);
        }
        return value;
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    /** As toFieldValue(key, value); an item-class field's base data is the one its type field names on the same object. */
    private Object toFieldValue(String key, Object value, DynamicObject owner) {
        Object prop = getProperty(key);
        if (prop instanceof kd.bos.entity.property.ItemClassProp && ((BasedataProp) prop).getBaseEntityId() == null
                && value != null && !(value instanceof DynamicObject) && !value.getClass().isArray()) {
            String typeProp = ((kd.bos.entity.property.ItemClassProp) prop).getTypePropName();
            Object itemType = typeProp == null ? null : owner.get(typeProp);
            if (isEmptyKey(value)) {
                return null;
            }
            if (itemType != null && !"".equals(itemType)) {
                return BusinessDataServiceHelper.loadSingle(value, itemType.toString());
            }
        }
        return toFieldValue(key, value);
    }

    /** A base-data field given a key holds the referenced object, loaded from the store. */
    private Object toFieldValue(String key, Object value) {
        Object prop = getProperty(key);
        if (prop instanceof kd.bos.entity.property.MulBasedataProp && !(value instanceof DynamicObjectCollection)) {
            return mulBasedataRows((kd.bos.entity.property.MulBasedataProp) prop, value);
        }
        if (value == null && prop instanceof kd.bos.entity.property.TextProp) {
            // a text field keeps its value as text: set to null it holds ""
            return "";
        }
        if (value == null || value instanceof DynamicObject || value.getClass().isArray()
                || value instanceof DynamicObjectCollection) {
            return value;
        }
        String baseEntity = baseEntityOf(key);
        if (baseEntity == null) {
            return byPropertyType(key, value);
        }
        if (isEmptyKey(value)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(value, baseEntity);
    }

    /** A multi-select base-data field given keys or objects (an array, a collection, one, or none) holds a row for each. */
    private static DynamicObjectCollection mulBasedataRows(kd.bos.entity.property.MulBasedataProp prop, Object value) {
        DynamicObjectCollection rows = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(prop.getItemType(), null);
        List<Object> items = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                items.add(java.lang.reflect.Array.get(value, i));
            }
        } else if (value instanceof java.util.Collection) {
            items.addAll((java.util.Collection<?>) value);
        } else if (value != null) {
            items.add(value);
        }
        for (Object item : items) {
            DynamicObject ref = item instanceof DynamicObject ? (DynamicObject) item
                    : isEmptyKey(item) ? null : BusinessDataServiceHelper.loadSingle(item, prop.getBaseEntityId());
            if (ref != null) {
                DynamicObject row = rows.addNew();
                row.set(kd.bos.entity.property.MulBasedataProp.BASEDATA_ID, ref);
                row.set(kd.bos.entity.property.MulBasedataProp.BASEDATA_ID_ID, ref.getPkValue());
            }
        }
        return rows;
    }

    /** A value given to a field of a known kind is held as that kind holds it (text, number, flag). */
    private Object byPropertyType(String key, Object value) {
        Object p = getProperty(key);
        if (p == null) {
            return value;
        }
        String kind = p.getClass().getSimpleName();
        if (value instanceof Number && p instanceof kd.bos.dataentity.metadata.IDataEntityProperty
                && ((kd.bos.dataentity.metadata.IDataEntityProperty) p).getPropertyType() == java.util.Date.class) {
            // a date handed on through JSON arrives as its milliseconds
            return new java.util.Date(((Number) value).longValue());
        }
        if (value instanceof String && p instanceof kd.bos.dataentity.metadata.IDataEntityProperty
                && ((kd.bos.dataentity.metadata.IDataEntityProperty) p).getPropertyType() == java.util.Date.class) {
            // a date given as its text ("2026-05-06", or with its time) is taken as that date
            String s = ((String) value).trim();
            try {
                return s.isEmpty() ? null : new java.text.SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (java.text.ParseException e) {
                throw new IllegalArgumentException(key + " takes no date " + s, e);
            }
        }
        switch (kind) {
            case "TextProp":
            case "TextAreaProp":
            case "ComboProp":
            case "ItemClassTypeProp":
                return value instanceof String ? value : value.toString();
            case "DecimalProp":
            case "AmountProp":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "IntegerProp":
                return value instanceof Integer ? value : Integer.valueOf(new BigDecimal(value.toString()).intValue());
            case "LongProp":
                return value instanceof Long ? value : Long.valueOf(new BigDecimal(value.toString()).longValue());
            case "BooleanProp":
                // a check box given "1" or "0" is checked or not, as the platform takes it
                return value instanceof Boolean ? value : Boolean.valueOf("1".equals(value.toString().trim()) || Boolean.parseBoolean(value.toString().trim()));
            default:
                return value;
        }
    }

    private static boolean isEmptyKey(Object value) {
        String s = value.toString().trim();
        return s.isEmpty() || "0".equals(s);
    }

    private String baseEntityOf(String key) {
        Object p = getProperty(key);
        if (p instanceof BasedataProp) {
            return ((BasedataProp) p).getBaseEntityId();
        }
        return null;
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        setItemValueByNumber(key, number, -1);
    }

    @Override
    public void setItemValueByNumber(String key, String number, int rowIndex) {
        DynamicObject item = null;
        if (number != null && !number.isEmpty()) {
            String baseEntity = baseEntityOf(key);
            if (baseEntity == null) {
                throw new IllegalStateException(key + " is no base-data field of " + entityId);
            }
            item = BusinessDataServiceHelper.loadSingleFromCache(baseEntity, new QFilter[] {new QFilter("number", "=", number)});
        }
        setValue(key, item, rowIndex);
    }

    @Override
    public void setItemValueByID(String key, Object pkValue) {
        setValue(key, pkValue, -1);
    }

    @Override
    public void setItemValueByID(String key, Object pkValue, int rowIndex) {
        setValue(key, pkValue, rowIndex);
    }

    // ---- entries ----

    /** The rows of an entry; of a sub-entry, those under its entry's current row (null when that entry has none). */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = parentOf(entryKey);
        return parent.isEmpty() ? headerEntry(entryKey) : subEntryOf(parent, entryKey, -1);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null || rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex, int parentRowIndex) {
        String parent = parentOf(entryKey);
        DynamicObjectCollection rows = parent.isEmpty() ? headerEntry(entryKey) : subEntryOf(parent, entryKey, parentRowIndex);
        return rows == null || rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int size = rows == null ? 0 : rows.size();
        if (row == null || row >= size) {
            return size > 0 ? (row == null ? 0 : size - 1) : -1;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        parentOf(entryKey);
        currentRows.put(entryKey, rowIndex);
        lastEntry = entryKey;
    }

    /** The property of an entry (its rows' collection), as the entity's shape declares it. */
    private EntryProp entryProperty(String entryKey) {
        IDataEntityProperty p = getProperty(entryKey);
        return p instanceof EntryProp ? (EntryProp) p : null;
    }

    private DynamicObject newRow(DynamicObjectCollection rows) {
        return new DynamicObject(rows.getDynamicObjectType());
    }

    private void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    private int[] addRows(String entryKey, int at, int count, List<DynamicObject> given) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        String parent = parentOf(entryKey);
        if (rows == null) {
            throw new IllegalStateException(parent + " has no current row to hold rows of " + entryKey);
        }
        int start = at < 0 || at > rows.size() ? rows.size() : at;
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        int parentRow = parent.isEmpty() ? 0 : getEntryCurrentRowIndex(parent);
        for (int i = 0; i < count; i++) {
            DynamicObject row = given != null ? given.get(i) : newRow(rows);
            rows.add(start + i, row);
            indexes[i] = start + i;
            added[i] = new RowDataEntity(start + i, parentRow, row);
        }
        renumber(rows);
        dataChanged = true;
        lastEntry = entryKey;
        if (count > 0) {
            currentRows.put(entryKey, indexes[count - 1]);
        }
        AfterAddRowEventArgs e = new AfterAddRowEventArgs(this, entryKey, entryProperty(entryKey), added, start);
        for (IDataModelListener l : new ArrayList<>(listeners)) {
            l.afterAddRow(e);
        }
        return indexes;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return addRows(entryKey, -1, 1, null)[0];
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject rowData) {
        List<DynamicObject> given = new ArrayList<>();
        given.add(rowData);
        return addRows(entryKey, -1, 1, given)[0];
    }

    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        return addRows(entryKey, rowIndex, 1, null)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        return addRows(entryKey, -1, rowCount, null);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (String field : values.getFields()) {
            if (!heldBy(entryKey, field)) {
                throw refused(entryKey + "." + field);
            }
        }
        List<DynamicObject> made = new ArrayList<>();
        for (int r = 0; r < values.getCount(); r++) {
            DynamicObject row = newRow(rows);
            for (String field : values.getFields()) {
                row.set(field, values.getValue(field, r));
            }
            made.add(row);
        }
        int[] indexes = addRows(entryKey, -1, made.size(), made);
        beginInit();
        try {
            for (int r = 0; r < indexes.length; r++) {
                for (String field : values.getFields()) {
                    Object v = values.getValue(field, r);
                    Object converted = toFieldValue(field, v);
                    if (converted != v) {
                        made.get(r).set(field, converted);
                    }
                }
            }
        } finally {
            endInit();
        }
        return indexes;
    }

    @Override
    public int[] appendEntryRow(String entryKey, int afterRowIndex, int rowCount) {
        return addRows(entryKey, afterRowIndex + 1, rowCount, null);
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[] {rowIndex});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexs.clone();
        java.util.Arrays.sort(sorted);
        List<RowDataEntity> gone = new ArrayList<>();
        for (int r : sorted) {
            if (r >= 0 && r < rows.size()) {
                gone.add(new RowDataEntity(r, rows.get(r)));
            }
        }
        EntryProp prop = entryProperty(entryKey);
        RowDataEntity[] goneRows = gone.toArray(new RowDataEntity[0]);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(this, entryKey, prop, sorted, goneRows);
        for (IDataModelListener l : new ArrayList<>(listeners)) {
            l.beforeDeleteRow(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (int i = gone.size() - 1; i >= 0; i--) {
            rows.remove(gone.get(i).getRowIndex());
        }
        renumber(rows);
        dataChanged = true;
        keepSums((DynamicObject) rows.getParent(), entryKey);
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(this, entryKey, prop, sorted, goneRows);
        for (IDataModelListener l : new ArrayList<>(listeners)) {
            l.afterDeleteRow(after);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        EntryProp prop = entryProperty(entryKey);
        BeforeDeleteEntryEventArgs before = new BeforeDeleteEntryEventArgs(this, entryKey, prop);
        for (IDataModelListener l : new ArrayList<>(listeners)) {
            l.beforeDeleteEntry(before);
        }
        if (before.isCancel()) {
            return;
        }
        rows.clear();
        currentRows.remove(entryKey);
        dataChanged = true;
        keepSums((DynamicObject) rows.getParent(), entryKey);
        AfterDeleteEntryEventArgs after = new AfterDeleteEntryEventArgs(this, entryKey, prop);
        for (IDataModelListener l : new ArrayList<>(listeners)) {
            l.afterDeleteEntry(after);
        }
    }

    // ---- state ----

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        if (initLevel > 0) {
            initLevel--;
        }
    }

    @Override
    public boolean isInitializing() {
        return initLevel > 0;
    }

    /** The model lives in the view itself: there is no separate cache to write back to. */
    @Override
    public void updateCache() {
    }
}
