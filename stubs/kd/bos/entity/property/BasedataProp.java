// Stand-in for the host platform: a base-data field; it holds the referenced DynamicObject of its base entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {

    private String baseEntityId;
    private boolean mustInput;
    private String orgProp;
    private FieldDefValue defValue2;

    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId) {
        setName(name);
        this.baseEntityId = baseEntityId;
    }

    /** The entity number of the referenced base data (for example bos_user). */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        this.complexType = null;
    }

    /** The type of the referenced base data (its entity type). */
    @Override
    public DynamicObjectType getComplexType() {
        if (complexType == null && baseEntityId != null) {
            complexType = EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return complexType;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The name of the organisation field that the base data is filtered by (null: none). */
    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }

    /** The field's default value (null: none). */
    public FieldDefValue getDefValue2() {
        return defValue2;
    }

    public void setDefValue2(FieldDefValue defValue2) {
        this.defValue2 = defValue2;
    }
}
