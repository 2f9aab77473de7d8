// Stand-in for the host platform: special data-permission rules (extra filters a user's view of an entity gets).
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

public class PermissionFilterUtil {

    private static final Map<String, QFilter> RULES = new LinkedHashMap<>();

    private static String key(String appId, String entityNumber, String permItem) {
        return appId + "|" + entityNumber + "|" + permItem;
    }

    /** Sets up the special data-permission rule of an application's entity for a permission item. */
    public static synchronized void setSpecialDataPermission(String appId, String entityNumber, String permItem,
            QFilter filter) {
        RULES.put(key(appId, entityNumber, permItem), filter);
    }

    /** The rule set up for the entity and permission item; null when none is set up. */
    public static synchronized QFilter getSpecialDataPermissionFilter(String appId, String entityNumber,
            String permItem, ITimeService timeService, IUserService userService) {
        return RULES.get(key(appId, entityNumber, permItem));
    }
}
