// Stand-in for the host platform: filters that a base-data list applies.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterUtil {

    /**
     * The filters of a base-data list: only data in use (enable = 1) and only approved data
     * (status = C), each when asked for and when the entity has the field.
     */
    public static List<QFilter> buildDataPermissionFilter(String entityNumber, boolean showUsed, boolean showApproved) {
        List<QFilter> filters = new ArrayList<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        if (showUsed && type.getProperties().containsKey("enable")) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        if (showApproved && type.getProperties().containsKey("status")) {
            filters.add(new QFilter("status", "=", "C"));
        }
        return filters;
    }
}
