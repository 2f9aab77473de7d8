// Stand-in for the host platform: a property holding a referenced DynamicObject (a base-data field).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {

    protected DynamicObjectType complexType;

    public DynamicComplexProperty() {
        this.propertyType = DynamicObject.class;
    }

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name, DynamicObject.class, null);
        this.complexType = complexType;
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
