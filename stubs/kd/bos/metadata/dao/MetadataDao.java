// Stand-in for the host platform: reads form metadata; a form's controls are built from its entity type.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;

public class MetadataDao {

    /** The metadata id of a form or entity number (the number itself: numbers are unique). */
    public static String getIdByNumber(String number, MetaCategory category) {
        // Returns the number itself as the id, unlike the platform, which looks up a separately
        // stored metadata id.
        return number;
    }

    /**
     * The runtime metadata: for a form, one field control for each header field of its entity and one
     * entry grid (with a column for each field) for each entry.
     */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        // The category is ignored and a form always comes back, unlike the platform, which returns
        // entity metadata for Entity.
        MainEntityType type = EntityMetadataCache.getDataEntityType(id);
        FormMetadata meta = new FormMetadata(id, id);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                EntityType entry = type.getAllEntities().get(p.getName());
                EntryAp entryAp = new EntryAp();
                entryAp.setKey(p.getName());
                entryAp.setName(p.getDisplayName());
                if (entry != null) {
                    for (IDataEntityProperty f : entry.getFields().values()) {
                        EntryFieldAp column = new EntryFieldAp();
                        fill(column, f);
                        entryAp.getItems().add(column);
                    }
                }
                meta.getItems().add(entryAp);
            } else if (type.isField(p)) {
                FieldAp fieldAp = new FieldAp();
                fill(fieldAp, p);
                meta.getItems().add(fieldAp);
            }
        }
        return meta;
    }

    private static void fill(FieldAp ap, IDataEntityProperty p) {
        ap.setKey(p.getName());
        LocaleString name = p.getDisplayName();
        ap.setName(name);
        Field field;
        if (p instanceof DecimalProp) {
            DecimalField decimal = new DecimalField();
            decimal.setScale(((DecimalProp) p).getScale());
            field = decimal;
        } else {
            field = new TextField();
        }
        field.setKey(p.getName());
        field.setName(name);
        ap.setField(field);
    }
}
