// Stand-in for the host platform: a multi-select base-data field; its rows hold fbasedataid (the object) and fbasedataid_id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class MulBasedataProp extends DynamicCollectionProperty implements IFieldHandle {

    public static final String BASEDATA_ID = "fbasedataid";
    public static final String BASEDATA_ID_ID = "fbasedataid_id";

    private String baseEntityId;

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, String baseEntityId) {
        setName(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        this.itemType = null;
    }

    /** The row type: fbasedataid (the referenced object) and fbasedataid_id (its id). */
    @Override
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        if (itemType == null) {
            EntryType type = new EntryType();
            type.setName(getName());
            LongProp id = new LongProp();
            id.setName("id");
            type.registerSimpleProperty(id);
            BasedataProp ref = new BasedataProp(BASEDATA_ID, baseEntityId);
            type.registerComplexProperty(ref);
            LongProp refId = new LongProp();
            refId.setName(BASEDATA_ID_ID);
            type.registerSimpleProperty(refId);
            if (getParent() instanceof DynamicObjectType) {
                type.setParent(getParent());
            }
            itemType = type;
        }
        return itemType;
    }

    @Override
    public DynamicObjectType getItemType() {
        return getDynamicCollectionItemPropertyType();
    }

    /** The property of a row that holds the referenced id (fbasedataid_id). */
    public DynamicProperty getRefIdProp() {
        return getDynamicCollectionItemPropertyType().getProperty(BASEDATA_ID_ID);
    }

    /** The property of a row that holds the referenced object (fbasedataid). */
    public DynamicProperty getRefBaseProp() {
        return getDynamicCollectionItemPropertyType().getProperty(BASEDATA_ID);
    }
}
