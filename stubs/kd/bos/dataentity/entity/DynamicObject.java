// Stand-in for the host platform: a data entity holding values by property name; the primary key is "id".
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Keeps a record's values in an insertion-ordered map keyed by property name, while the type
 * supplies property lookup, defaults and the key's name. Reading tries, in order, a held value, a
 * case-insensitive property match, a collection built on demand, an empty LocaleString, the
 * default, the key, the id in "x_id" of a held reference, and then a dotted path through a
 * reference. Writing registers each name with the type, and the typed getters turn null into "",
 * 0, zero, false or null.
 */
public class DynamicObject extends DataEntityBase {

    /** Finds a referenced base-data object by entity name and id (the store sets it). */
    public interface ReferenceLoader {
        DynamicObject load(String entityName, Object pk);
    }

    /**
     * Shared by every object; while no loader is set, getDynamicObject gives null for a held id
     * rather than loading its record.
     */
    private static volatile ReferenceLoader referenceLoader;

    public static void setReferenceLoader(ReferenceLoader loader) {
        referenceLoader = loader;
    }

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();
    private Object parent;
    private boolean initializing;

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType() : type;
    }

    public DynamicObject(DynamicObjectType type, Object pkValue) {
        this(type);
        if (pkValue != null) {
            set(this.type.getPrimaryKeyName(), pkValue);
        }
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        Object v = values.get(type.getPrimaryKeyName());
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        // An unset key reads as 0L, never null, so a row whose id was never set reports 0.
        return v == null ? Long.valueOf(0L) : v;
    }

    public void setPkValue(Object pk) {
        set(type.getPrimaryKeyName(), pk);
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public boolean isInitialized() {
        return !initializing;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().containsKey(name);
    }

    /** The names that hold a value. */
    public java.util.Set<String> getValueNames() {
        return values.keySet();
    }

    // ---- reading

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        DynamicProperty p = type.getProperty(name);
        if (p != null && !p.getName().equals(name) && values.containsKey(p.getName())) {
            // a property's name is matched regardless of case, as the type finds it
            return values.get(p.getName());
        }
        if (p instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        if (p != null && p.getPropertyType() == LocaleString.class) {
            // Cached under the name asked for, so later reads return this same instance.
            values.put(name, new LocaleString());
            return values.get(name);
        }
        if (p != null && p.getDefaultValue() != null) {
            return p.getDefaultValue();
        }
        if (name != null && name.equals(type.getPrimaryKeyName())) {
            return getPkValue();
        }
        // a base-data field "x" carries its referenced record's id as "x_id" (the suffix in any case: "x_Id")
        if (p == null && name != null && name.toLowerCase().endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
        }
        int dot = name == null ? -1 : name.indexOf('.');
        if (dot > 0 && p == null) {
            // a path through a reference ("company.id", "expenseitem.name"), as loaded objects are read
            Object ref = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).get(rest);
            }
            if (ref != null && !(ref instanceof java.util.Collection) && "id".equals(rest)) {
                return ref;
            }
        }
        return null;
    }

    public Object get(int index) {
        DataEntityPropertyCollection props = type.getProperties();
        if (index >= 0 && index < props.size()) {
            return get(props.get(index).getName());
        }
        // An index past the type's properties counts through the held values in the order they
        // were set; index 5 with 3 properties returns the sixth held value.
        int i = 0;
        for (Object v : values.values()) {
            if (i++ == index) {
                return v;
            }
        }
        throw new IndexOutOfBoundsException("Index: " + index);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public String getString(String name) {
        return toStringValue(get(name));
    }

    public String getString(int index) {
        return toStringValue(get(index));
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(IDataEntityProperty property) {
        return getLong(property.getName());
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public BigDecimal getBigDecimal(int index) {
        return toBigDecimal(get(index));
    }

    public BigDecimal getBigDecimal(IDataEntityProperty property) {
        return getBigDecimal(property.getName());
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public Date getDate(IDataEntityProperty property) {
        return getDate(property.getName());
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        if (v instanceof Map) {
            LocaleString ls = new LocaleString();
            for (Object e : ((Map<?, ?>) v).entrySet()) {
                Map.Entry<?, ?> en = (Map.Entry<?, ?>) e;
                ls.put(String.valueOf(en.getKey()), en.getValue() == null ? null : String.valueOf(en.getValue()));
            }
            return ls;
        }
        return new LocaleString(v == null ? null : toStringValue(v));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        DynamicProperty p = type.getProperty(name);
        if (p instanceof DynamicComplexProperty && referenceLoader != null) {
            DynamicObjectType refType = ((DynamicComplexProperty) p).getComplexType();
            if (refType != null && refType.getName() != null && !(v instanceof String && ((String) v).isEmpty())) {
                DynamicObject ref = referenceLoader.load(refType.getName(), v);
                if (ref != null) {
                    // Only a found record replaces the held id; a miss leaves the id in place for
                    // a later attempt.
                    values.put(name, ref);
                }
                return ref;
            }
        }
        return null;
    }

    public DynamicObject getDynamicObject(int index) {
        return getDynamicObject(type.getProperties().get(index).getName());
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return getDynamicObject(property.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectType itemType = null;
        DynamicProperty p = type.getProperty(name);
        if (p instanceof DynamicCollectionProperty) {
            itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
        }
        if (itemType == null) {
            itemType = new DynamicObjectType(name);
            itemType.setParent(type);
        }
        DynamicObjectCollection col = p != null && p.getClass().getSimpleName().startsWith("MulBasedata")
                ? new MulBasedataDynamicObjectCollection(itemType, this) : new DynamicObjectCollection(itemType, this);
        type.ensureProperty(name, col);
        values.put(name, col);
        // A plain Collection held under the name is replaced by this collection, and only its
        // DynamicObject items are copied over.
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                if (o instanceof DynamicObject) {
                    col.add((DynamicObject) o);
                }
            }
        }
        return col;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    // ---- writing

    public void set(String name, Object value) {
        if (value instanceof Collection && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection col = getDynamicObjectCollection(name);
            col.clear();
            for (Object o : (Collection<?>) value) {
                if (o instanceof DynamicObject) {
                    col.add((DynamicObject) o);
                }
            }
            return;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection col = (DynamicObjectCollection) value;
            col.setParent(this);
        }
        DynamicProperty prop = type.getProperty(name);
        if (prop != null) {
            name = prop.getName();
        }
        String ref = name != null && name.toLowerCase().endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        if (prop == null && ref != null && type.getProperty(ref) instanceof kd.bos.entity.property.BasedataProp) {
            // "x_id" of a base-data field "x" is its referenced record's id: the field takes that record
            String entity = ((kd.bos.entity.property.BasedataProp) type.getProperty(ref)).getBaseEntityId();
            set(ref, value == null ? null : kd.bos.data.MemoryStore.stored(entity, value));
            return;
        }
        if (value instanceof String && prop != null && prop.getPropertyType() == LocaleString.class) {
            // a multi-language text field holds its text keyed by language, as the stored value it is
            value = new OrmLocaleValue((String) value);
        } else if (value instanceof Number && prop instanceof kd.bos.entity.property.TextProp) {
            // a text field holds a number set into it as its text
            value = String.valueOf(value);
        }
        type.ensureProperty(name, value);
        values.put(name, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    /** Drops the value held under the name (the property stays). */
    public void remove(String name) {
        values.remove(name);
    }

    // ---- conversions

    static String toStringValue(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        // A fractional text is truncated, so "12.9" gives 12; text that is not a number throws
        // NumberFormatException.
        return new BigDecimal(s).longValue();
    }

    static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof DynamicObject) {
            return toBigDecimal(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            // A long outside the int range is narrowed first, so 4294967296L reads as false.
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        // The patterns are tried in order, so a plain year-month-day text fails the first two and
        // is parsed by the third.
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String p : patterns) {
            try {
                return new java.text.SimpleDateFormat(p).parse(s);
            } catch (java.text.ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** The values; a referenced object shows as its entity and id. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName() == null ? "DynamicObject" : type.getName()).append('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            sb.append(first ? "" : ", ").append(e.getKey()).append('=');
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                sb.append(ref.getDynamicObjectType().getName()).append('#').append(ref.getPkValue());
            } else {
                sb.append(v);
            }
            first = false;
        }
        return sb.append('}').toString();
    }
}
