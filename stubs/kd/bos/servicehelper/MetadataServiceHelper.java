// Stand-in for the host platform: entity shapes, as the metadata cache holds them.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    /** The entity's shape from the metadata cache (kd.bos.entity.EntityMetadataCache), or null where none ships. */
    public static MainEntityType getDataEntityType(String entityName) {
        try {
            Object t = Class.forName("kd.bos.entity.EntityMetadataCache")
                    .getMethod("getDataEntityType", String.class).invoke(null, entityName);
            return (MainEntityType) t;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no entity shape for " + entityName, e);
        }
    }
}
