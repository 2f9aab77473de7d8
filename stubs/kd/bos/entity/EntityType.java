// Stand-in for the host platform: the type of an entity (a bill header, or an entry): its properties, fields and entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IFieldHandle;

public class EntityType extends DynamicObjectType implements Cloneable {

    private String extendName;
    private boolean dbIgnore;
    private boolean shaped;
    private java.util.Set<String> shapeNames;
    private String alias = "";
    private String parentColumn;

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    public String getExtendName() {
        return extendName == null ? getName() : extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    /** The table the store keeps these rows in (empty: none); its columns are the properties' aliases. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias == null ? "" : alias;
    }

    /** The column of an entry's table that holds the id of the row it belongs to (null: the parent's key column). */
    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }

    /** Whether the entity is kept in the form model only and never saved. */
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** Whether the properties come from a shipped entity shape (else they are added when first set). */
    public boolean isShaped() {
        return shaped;
    }

    public void setShaped(boolean shaped) {
        this.shaped = shaped;
    }

    /** Takes the properties the shape declared: ones first set later are the store's, not the shape's. */
    public void endShape() {
        shapeNames = new java.util.HashSet<>();
        for (IDataEntityProperty p : getProperties()) {
            shapeNames.add(p.getName().toLowerCase());
        }
    }

    /** Whether the entity's shape declares a property of this name (in any case). */
    public boolean declares(String name) {
        return shapeNames != null && name != null && shapeNames.contains(name.toLowerCase());
    }

    /**
     * The property for a value first set under this name: an entry (an EntryProp whose rows are of an
     * EntryType) for a collection of rows, a base-data field (a BasedataProp of the referenced object's
     * entity) for an object, else a plain field.
     */
    @Override
    public DynamicProperty ensureProperty(String propName, Object value) {
        DynamicProperty p = getProperty(propName);
        if (p != null) {
            return p;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectType rowType = rows.getDynamicObjectType();
            EntryType entryType;
            if (rowType instanceof EntryType) {
                entryType = (EntryType) rowType;
            } else {
                entryType = new EntryType(propName);
                if (rowType != null) {
                    entryType.getProperties().addAll(rowType.getProperties());
                }
                rows.setDynamicObjectType(entryType);
            }
            if (entryType.getParent() == null) {
                entryType.setParent(this);
            }
            return registerCollectionProperty(new EntryProp(propName, entryType));
        }
        if (value instanceof DynamicObject) {
            DynamicObjectType refType = ((DynamicObject) value).getDynamicObjectType();
            BasedataProp prop = new BasedataProp(propName, refType == null ? null : refType.getName());
            return registerComplexProperty(prop);
        }
        return registerSimpleProperty(new FieldProp(propName, value == null ? Object.class : value.getClass(), null));
    }

    /** The fields of this entity (not of its entries, not its primary key), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (isField(p)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** Whether a property of this type is a field a user edits (not an entry, not the primary key). */
    public boolean isField(IDataEntityProperty p) {
        return p instanceof IFieldHandle && !p.getName().equals(getPrimaryKeyName());
    }

    /**
     * A copy of the type with its own property list (the properties themselves are shared), so that
     * properties registered on the copy leave this type as it is.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        EntityType copy;
        try {
            copy = getClass().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new CloneNotSupportedException(getClass().getName() + " cannot be copied: " + e);
        }
        copyTo(copy);
        return copy;
    }

    /** Copies what this type holds into a new type of the same class. */
    protected void copyTo(EntityType copy) {
        copy.setName(getName());
        copy.setDisplayName(getDisplayName());
        copy.setPrimaryKeyName(getPrimaryKeyName());
        copy.setParent(getParent());
        copy.extendName = extendName;
        copy.dbIgnore = dbIgnore;
        copy.shaped = shaped;
        copy.shapeNames = shapeNames;
        copy.alias = alias;
        copy.parentColumn = parentColumn;
        copy.getProperties().addAll(getProperties());
    }
}
