package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The organisations where the current user may see an entity's data.
 */
public class ErPermissionServiceHelper {

    /** the permission item of viewing */
    private static final String QUERY_PERM_ITEM = "47150e89000000ac";

    /**
     * A null permission item falls back to the viewing item.
     */
    private static HasPermOrgResult permOrgs(String appId, String entityName, String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(CommonServiceHelper.getCurrentUserID(), appId, entityName,
            permItemId == null ? QUERY_PERM_ITEM : permItemId);
    }

    /**
     * The organisations where the user may view the entity; every enabled organisation when he
     * may view it everywhere.
     */
    public static List<Long> getOrgListWithQueryPerm(String appId, String entityName) {
        HasPermOrgResult result = permOrgs(appId, entityName, null);
        if (!result.hasAllOrgPerm()) {
            // The granted organisations are copied into a new list the caller may change.
            return new ArrayList<>(result.getHasPermOrgs());
        }
        List<Long> orgs = new ArrayList<>();
        // Full permission is expanded to the enabled organisations only, so disabled ones are left
        // out.
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("enable", "=", "1")})) {
            orgs.add(org.getLong("id"));
        }
        return orgs;
    }

    /**
     * Keeps the organisation field of a list to the organisations where the user holds the
     * permission item (viewing when none is given).
     */
    public static void setOrgFilterByPerm(List<QFilter> filters, String orgField, String appId, String entityName, String permItemId) {
        HasPermOrgResult result = permOrgs(appId, entityName, permItemId);
        // Full permission adds no filter, so the list is not limited even to enabled
        // organisations.
        if (!result.hasAllOrgPerm()) {
            filters.add(new QFilter(orgField, "in", result.getHasPermOrgs()));
        }
    }
}
