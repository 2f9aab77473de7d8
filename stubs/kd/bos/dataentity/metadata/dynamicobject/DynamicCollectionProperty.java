// Stand-in for the host platform: a property holding a DynamicObjectCollection of rows (an entry).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {

    protected DynamicObjectType itemType;

    public DynamicCollectionProperty() {
        this.propertyType = DynamicObjectCollection.class;
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class, null);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        DynamicObjectType t = getItemType();
        if (t == null) {
            t = new DynamicObjectType(name);
            this.itemType = t;
        }
        return t;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).getDynamicObjectCollection(name);
    }
}
