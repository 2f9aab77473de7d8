/*
 * Reads the runtime form layout of an entity and checks whether that layout holds a field control
 * with a given key. Callers pass the list from getMetaItems into judgeIsExistProp.
 */
package kd.fi.er.business.utils;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;

/**
 * The layout of trip request bills.
 */
public class TripReqBillUtil {

    private TripReqBillUtil() {
    }

    /** The controls of the bill's form. */
    public static List<ControlAp<?>> getMetaItems(String entityId) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        // The form metadata id is looked up from the name of the entity's type, not from entityId
        // as passed, and the runtime form metadata with that id is then read.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
            MetadataDao.getIdByNumber(entityType.getName(), MetaCategory.Form), MetaCategory.Form);
        return formMeta.getItems();
    }

    /** Whether the form has a field control of the key. */
    public static boolean judgeIsExistProp(List<ControlAp<?>> metaItems, String key) {
        if (metaItems == null) {
            return false;
        }
        for (ControlAp<?> item : metaItems) {
            // Only FieldAp controls count, so a container or button with the same key does not
            // match. Keys compare ignoring case, so "Remark" matches "remark". The key must not be
            // null once the list has items.
            if (item instanceof FieldAp && key.equalsIgnoreCase(item.getKey())) {
                return true;
            }
        }
        return false;
    }
}
