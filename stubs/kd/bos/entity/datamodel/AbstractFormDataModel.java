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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Holds a form's data object. A field is found on the header, in an entry, or in a sub-entry under
 * the entry's current row; setValue fires propertyChanged with the old and the new value (not between
 * beginInit and endInit); entry rows are created, inserted and deleted with their events.
 */
public class AbstractFormDataModel implements IDataModel {
    private final String entityId;
    private DynamicObject dataEntity;
    private MainEntityType entityType;
    private boolean entityTypeRead;
    private final List<IDataModelListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private String lastEntry;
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
        dataEntity = BusinessDataServiceHelper.newDynamicObject(entityId);
        for (Object p : dataEntity.getDynamicObjectType().getProperties()) {
            if (p instanceof BasedataProp && ((BasedataProp) p).getDefValue2() != null
                    && "currentuser".equals(((BasedataProp) p).getDefValue2().getFuncParameter())) {
                // a user field whose default is the signed-in user
                dataEntity.set(((BasedataProp) p).getName(), BusinessDataServiceHelper.loadSingle(
                        kd.bos.context.RequestContext.get().getCurrUserId(), ((BasedataProp) p).getBaseEntityId()));
            }
            if (p instanceof kd.bos.entity.property.EntryProp
                    && ((kd.bos.entity.property.EntryProp) p).getItemType() instanceof kd.bos.entity.EntryType) {
                String entry = ((kd.bos.entity.property.EntryProp) p).getName();
                int rows = ((kd.bos.entity.EntryType) ((kd.bos.entity.property.EntryProp) p).getItemType()).getDefaultRows();
                for (int i = 0; i < rows; i++) {
                    dataEntity.getDynamicObjectCollection(entry).addNew();
                }
            }
        }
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

    /** The form's data; before the form makes or loads it, a blank object of the entity stands for it. */
    @Override
    public DynamicObject getDataEntity() {
        if (dataEntity == null) {
            dataEntity = BusinessDataServiceHelper.newDynamicObject(entityId);
        }
        return dataEntity;
    }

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

    @Override
    public IDataEntityProperty getProperty(String key) {
        MainEntityType type = getDataEntityType();
        if (type != null) {
            Object p = type.findProperty(key);
            if (p instanceof IDataEntityProperty) {
                return (IDataEntityProperty) p;
            }
        }
        if (dataEntity == null) {
            return null;
        }
        Location loc = locate(key);
        Object p = null;
        if (loc == null || loc.entry == null) {
            p = dataEntity.getDynamicObjectType().getProperties().get(key);
        } else {
            DynamicObjectCollection coll = loc.subEntry == null ? headerEntry(loc.entry) : subEntryOf(loc.entry, loc.subEntry, -1);
            if (coll != null) {
                p = coll.getDynamicObjectType().getProperties().get(key);
            }
        }
        return p instanceof IDataEntityProperty ? (IDataEntityProperty) p : null;
    }

    // ---- where a field lives ----

    /** Where a field stands: the entry (and sub-entry) that holds it; the header when both are null. */
    static final class Location {
        final String entry;
        final String subEntry;

        Location(String entry, String subEntry) {
            this.entry = entry;
            this.subEntry = subEntry;
        }
    }

    private static final Location HEADER = new Location(null, null);

    private boolean isCollection(DynamicObject obj, String name) {
        return obj.containsProperty(name) && obj.get(name) instanceof DynamicObjectCollection;
    }

    private List<String> collectionNames(DynamicObject obj) {
        List<String> names = new ArrayList<>();
        for (Object p : obj.getDynamicObjectType().getProperties()) {
            String name = ((IDataEntityProperty) p).getName();
            if (isCollection(obj, name)) {
                names.add(name);
            }
        }
        return names;
    }

    private static boolean typeHas(DynamicObjectCollection coll, String key) {
        return coll.getDynamicObjectType() != null && coll.getDynamicObjectType().getProperties().containsKey(key);
    }

    /** Finds the field on the header, an entry or a sub-entry; null when the object never held it. */
    Location locate(String key) {
        if (dataEntity == null) {
            return null;
        }
        if (dataEntity.containsProperty(key)) {
            return HEADER;
        }
        return locateInEntries(key);
    }

    /** The entry (or sub-entry) whose rows have the field, if any. */
    private Location locateInEntries(String key) {
        for (String entry : collectionNames(dataEntity)) {
            DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection(entry);
            if (typeHas(coll, key)) {
                return new Location(entry, null);
            }
        }
        for (String entry : collectionNames(dataEntity)) {
            for (DynamicObject row : dataEntity.getDynamicObjectCollection(entry)) {
                for (String sub : collectionNames(row)) {
                    if (typeHas(row.getDynamicObjectCollection(sub), key)) {
                        return new Location(entry, sub);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The entry with the row whose rows have the field: the entry last worked in when it is one of
     * them, else the only one; null when none, or several and none last worked in.
     */
    private Location entryWithRow(String key, int rowIndex) {
        List<String> having = new ArrayList<>();
        for (String entry : collectionNames(dataEntity)) {
            if (typeHas(dataEntity.getDynamicObjectCollection(entry), key)) {
                having.add(entry);
            }
        }
        if (lastEntry != null && having.contains(lastEntry) && dataEntity.getDynamicObjectCollection(lastEntry).size() > rowIndex) {
            return new Location(lastEntry, null);
        }
        return having.size() == 1 && dataEntity.getDynamicObjectCollection(having.get(0)).size() > rowIndex
                ? new Location(having.get(0), null) : null;
    }

    /** The entry an unknown field given with a row index most likely lives in. */
    private Location guess(String key, int rowIndex) {
        if (rowIndex < 0 || dataEntity == null) {
            return HEADER;
        }
        if (lastEntry != null && isCollection(dataEntity, lastEntry)
                && dataEntity.getDynamicObjectCollection(lastEntry).size() > rowIndex) {
            return new Location(lastEntry, null);
        }
        for (String entry : collectionNames(dataEntity)) {
            if (dataEntity.getDynamicObjectCollection(entry).size() > rowIndex) {
                return new Location(entry, null);
            }
        }
        return HEADER;
    }

    private DynamicObjectCollection headerEntry(String entry) {
        return dataEntity.getDynamicObjectCollection(entry);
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

    /** The entry that holds sub-entry {@code sub}, if any entry row does. */
    private String parentEntryOf(String sub) {
        for (String entry : collectionNames(dataEntity)) {
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry);
            if (typeHas(rows, sub)) {
                return entry;
            }
            for (DynamicObject row : rows) {
                if (isCollection(row, sub)) {
                    return entry;
                }
            }
        }
        return null;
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
        Target t = target(key, rowIndex, parentRowIndex, false);
        if (t == null || t.obj == null || !t.obj.containsProperty(key)) {
            if (key.toLowerCase().endsWith("_id") && key.length() > 3) {
                Object ref = getValue(key.substring(0, key.length() - 3), rowIndex, parentRowIndex);
                if (ref instanceof DynamicObject) {
                    return ((DynamicObject) ref).getPkValue();
                }
            }
            return null;
        }
        return t.obj.get(key);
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
        Location loc = locate(key);
        if (loc == HEADER && rowIndex >= 0) {
            // a row index names an entry's row: a field that an entry has too is the row's
            // (of the entry last worked in, where several entries have it)
            Location inEntry = entryWithRow(key, rowIndex);
            if (inEntry != null) {
                loc = inEntry;
            }
            // a parent row index names a sub-entry's row: the field is the sub-entry's where one has it
            Location inSub = parentRowIndex >= 0 ? locateInEntries(key) : null;
            if (inSub != null && inSub.subEntry != null) {
                loc = inSub;
            }
        }
        if (loc == null) {
            loc = guess(key, rowIndex);
        }
        if (forSet && loc.entry != null && loc.subEntry == null && isCollection(dataEntity, loc.entry)) {
            lastEntry = loc.entry;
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
        if (initLevel == 0 && !sameValue(oldValue, newValue)) {
            ChangeData change = new ChangeData(t.row, t.parentRow, t.obj, oldValue, newValue);
            PropertyChangedArgs e = new PropertyChangedArgs(this, key, getProperty(key), new ChangeData[] {change});
            for (IDataModelListener l : new ArrayList<>(listeners)) {
                l.propertyChanged(e);
            }
        }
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
        MainEntityType type = getDataEntityType();
        Object prop = type == null ? null : type.findProperty(key);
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
        MainEntityType type = getDataEntityType();
        Object prop = type == null ? null : type.findProperty(key);
        if (prop instanceof kd.bos.entity.property.MulBasedataProp && !(value instanceof DynamicObjectCollection)) {
            return mulBasedataRows((kd.bos.entity.property.MulBasedataProp) prop, value);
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
        MainEntityType type = getDataEntityType();
        Object p = type == null ? null : type.findProperty(key);
        if (p == null) {
            return value;
        }
        String kind = p.getClass().getSimpleName();
        if (value instanceof Number && p instanceof kd.bos.dataentity.metadata.IDataEntityProperty
                && ((kd.bos.dataentity.metadata.IDataEntityProperty) p).getPropertyType() == java.util.Date.class) {
            // a date handed on through JSON arrives as its milliseconds
            return new java.util.Date(((Number) value).longValue());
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
        MainEntityType type = getDataEntityType();
        if (type == null) {
            return null;
        }
        Object p = type.findProperty(key);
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

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (isCollection(dataEntity, entryKey)) {
            return headerEntry(entryKey);
        }
        String parent = parentEntryOf(entryKey);
        if (parent != null) {
            return subEntryOf(parent, entryKey, -1);
        }
        return dataEntity.getDynamicObjectCollection(entryKey);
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
        String parent = parentEntryOf(entryKey);
        DynamicObjectCollection rows = parent == null ? getEntryEntity(entryKey) : subEntryOf(parent, entryKey, parentRowIndex);
        return rows == null || rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        DynamicObjectCollection rows = dataEntity == null ? null : getEntryEntity(entryKey);
        int size = rows == null ? 0 : rows.size();
        if (row == null || row >= size) {
            return size > 0 ? (row == null ? 0 : size - 1) : -1;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
        lastEntry = isCollection(dataEntity, entryKey) ? entryKey : lastEntry;
    }

    /** The property of an entry (its rows' collection), as the entity's shape or the data holds it. */
    private EntryProp entryProperty(String entryKey) {
        IDataEntityProperty p = getProperty(entryKey);
        if (p instanceof EntryProp) {
            return (EntryProp) p;
        }
        String parent = parentEntryOf(entryKey);
        Object q = parent == null ? dataEntity.getDynamicObjectType().getProperties().get(entryKey)
                : headerEntry(parent).getDynamicObjectType().getProperties().get(entryKey);
        return q instanceof EntryProp ? (EntryProp) q : null;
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
        int start = at < 0 || at > rows.size() ? rows.size() : at;
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        int parentRow = parentEntryOf(entryKey) == null ? 0 : getEntryCurrentRowIndex(parentEntryOf(entryKey));
        for (int i = 0; i < count; i++) {
            DynamicObject row = given != null ? given.get(i) : newRow(rows);
            rows.add(start + i, row);
            indexes[i] = start + i;
            added[i] = new RowDataEntity(start + i, parentRow, row);
        }
        renumber(rows);
        dataChanged = true;
        if (isCollection(dataEntity, entryKey)) {
            lastEntry = entryKey;
        }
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
