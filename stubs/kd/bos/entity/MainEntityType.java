// Stand-in for the host platform: the type of a main entity (a bill or base data) with all its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;

public class MainEntityType extends EntityType {

    private String mainOrg;
    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The main entity itself and every entry (and sub-entry), by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        collectEntries(this, entities);
        return entities;
    }

    private static void collectEntries(DynamicObjectType type, Map<String, EntityType> entities) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                if (itemType instanceof EntityType) {
                    entities.put(p.getName(), (EntityType) itemType);
                }
                if (itemType != null) {
                    collectEntries(itemType, entities);
                }
            }
        }
    }

    /** Every field of the main entity and of its entries, by name (the header's first). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collectFields(this, fields);
        return fields;
    }

    private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty p : type.getProperties()) {
            boolean field = type instanceof EntityType ? ((EntityType) type).isField(p)
                    : !(p instanceof DynamicCollectionProperty) && !p.getName().equals(type.getPrimaryKeyName());
            if (field) {
                fields.putIfAbsent(p.getName(), p);
            }
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                if (itemType != null) {
                    collectFields(itemType, fields);
                }
            }
        }
    }

    /**
     * The property of this name in the main entity or in any of its entries; "entry.field" names
     * the field of that entry. Null when there is none.
     */
    public IDataEntityProperty findProperty(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            EntityType entity = getAllEntities().get(name.substring(0, dot));
            return entity == null ? null : entity.getProperties().get(name.substring(dot + 1));
        }
        IDataEntityProperty p = getProperties().get(name);
        if (p != null) {
            return p;
        }
        for (EntityType entity : getAllEntities().values()) {
            if (entity != this) {
                p = entity.getProperties().get(name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /** The name of the main organisation field: the one the shape names, else the first organisation field. */
    public String getMainOrg() {
        if (mainOrg != null) {
            return mainOrg;
        }
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof OrgProp) {
                return p.getName();
            }
        }
        return null;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    protected void copyTo(EntityType copy) {
        super.copyTo(copy);
        ((MainEntityType) copy).mainOrg = mainOrg;
        ((MainEntityType) copy).appId = appId;
    }
}
