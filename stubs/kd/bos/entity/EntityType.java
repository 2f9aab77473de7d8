// Stand-in for the host platform: the type of an entity (a bill header, or an entry): its properties, fields and entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType implements Cloneable {

    private String extendName;
    private boolean dbIgnore;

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

    /** Whether the entity is kept in the form model only and never saved. */
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** The fields of this entity (not of its entries), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) || p instanceof kd.bos.entity.property.MulBasedataProp) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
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
        copy.getProperties().addAll(getProperties());
    }
}
