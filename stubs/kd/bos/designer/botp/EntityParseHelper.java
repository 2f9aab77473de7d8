// Stand-in for the host platform: helpers that describe entity fields for designers.
package kd.bos.designer.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;

public class EntityParseHelper {

    /**
     * The full caption of a field: "Entry.Field" for an entry field, "Field" for a header field
     * (the field key when the entity has no such field).
     */
    public static String buildPropFullCaption(MainEntityType type, String propKey) {
        if (type == null || propKey == null) {
            return propKey;
        }
        IDataEntityProperty prop = type.findProperty(propKey);
        if (prop == null) {
            return propKey;
        }
        String caption = text(prop.getDisplayName(), prop.getName());
        IDataEntityType parent = prop.getParent();
        if (parent != null && parent != type && parent.getName() != null && !parent.getName().equals(type.getName())) {
            caption = text(parent.getDisplayName(), parent.getName()) + "." + caption;
        }
        return caption;
    }

    private static String text(kd.bos.dataentity.entity.LocaleString name, String fallback) {
        String text = name == null ? null : name.getLocaleValue();
        return text == null || text.isEmpty() ? fallback : text;
    }
}
