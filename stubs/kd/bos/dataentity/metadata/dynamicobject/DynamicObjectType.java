// Stand-in for the host platform: the type of a DynamicObject; knows its properties (added when first set where no shape ships).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    protected String name;
    protected LocaleString displayName;
    protected String primaryKeyName = "id";
    protected IDataEntityType parent;
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public DynamicProperty getProperty(String name) {
        IDataEntityProperty p = getProperties().get(name);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    @Override
    public DynamicProperty getPrimaryKey() {
        DynamicProperty pk = getProperty(primaryKeyName);
        if (pk == null) {
            pk = registerSimpleProperty(new DynamicSimpleProperty(primaryKeyName, Long.class, 0L));
        }
        return pk;
    }

    public void setPrimaryKeyName(String primaryKeyName) {
        this.primaryKeyName = primaryKeyName;
    }

    public String getPrimaryKeyName() {
        return primaryKeyName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public <T extends DynamicProperty> T addProperty(T prop) {
        IDataEntityProperty old = properties.get(prop.getName());
        if (old != null) {
            properties.remove(old);
        }
        prop.setParent(this);
        prop.setOrdinal(properties.size());
        properties.add(prop);
        return prop;
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty prop) {
        return addProperty(prop);
    }

    public DynamicCollectionProperty registerCollectionProperty(DynamicCollectionProperty prop) {
        DynamicCollectionProperty p = addProperty(prop);
        if (p.getItemType() != null && p.getItemType().getParent() == null) {
            p.getItemType().setParent(this);
        }
        return p;
    }

    public DynamicComplexProperty registerComplexProperty(DynamicComplexProperty prop) {
        return addProperty(prop);
    }

    /** The property for a value first set under this name, created from the value's kind. */
    public DynamicProperty ensureProperty(String propName, Object value) {
        DynamicProperty p = getProperty(propName);
        if (p != null) {
            return p;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection col = (DynamicObjectCollection) value;
            DynamicObjectType itemType = col.getDynamicObjectType();
            if (itemType == null) {
                itemType = new DynamicObjectType(propName);
            }
            if (itemType.getParent() == null) {
                itemType.setParent(this);
            }
            return registerCollectionProperty(new DynamicCollectionProperty(propName, itemType));
        }
        if (value instanceof DynamicObject) {
            return registerComplexProperty(new DynamicComplexProperty(propName, ((DynamicObject) value).getDynamicObjectType()));
        }
        return registerSimpleProperty(new DynamicSimpleProperty(propName, value == null ? Object.class : value.getClass(), null));
    }

    @Override
    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
