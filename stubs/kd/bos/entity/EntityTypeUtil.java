// Stand-in for the host platform: helpers on entity types.
package kd.bos.entity;

public class EntityTypeUtil {

    /** The name of the main organisation field of an entity (null when it has none). */
    public static String getMainOrgId(MainEntityType entityType) {
        return entityType == null ? null : entityType.getMainOrg();
    }
}
