// Stand-in for the host platform: permission checks answered from the database tables T_PERM_SUPERUSER and T_PERM_USERPERMDETAIL.
package kd.bos.servicehelper.permission;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    private static boolean isSuperUser(long userId) {
        return DB.query(DBRoute.of("sys"), "select count(1) from t_perm_superuser where fuserid = ?", new Object[] {userId},
                new ResultSetHandler<Boolean>() {
                    @Override
                    public Boolean handle(ResultSet rs) throws Exception {
                        return rs.next() && rs.getLong(1) > 0;
                    }
                });
    }

    /** 1 when the user holds the permission item on the entity in the org (or is a super user), else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityId, String permItemId) {
        if (isSuperUser(userId)) {
            return 1;
        }
        boolean has = DB.query(DBRoute.of("sys"),
                "select count(1) from t_perm_userpermdetail where fuserid = ? and fdimid = ? and fbizappid = ? and fentitytypeid = ? and fpermitemid = ?",
                new Object[] {userId, orgId, appId, entityId, permItemId}, new ResultSetHandler<Boolean>() {
                    @Override
                    public Boolean handle(ResultSet rs) throws Exception {
                        return rs.next() && rs.getLong(1) > 0;
                    }
                });
        return has ? 1 : 0;
    }

    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entityId, String permItemId) {
        // dimType is ignored here, so every dimension id is checked as an org; the platform checks
        // it within the given dimension type.
        return checkPermission(userId, dimId, appId, entityId, permItemId);
    }

    /** The orgs where the user holds the permission item on the entity; all orgs for a super user. */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityId, String permItemId) {
        final boolean all = isSuperUser(userId);
        final List<Long> orgs = DB.query(DBRoute.of("sys"),
                "select distinct fdimid from t_perm_userpermdetail where fuserid = ? and fbizappid = ? and fentitytypeid = ? and fpermitemid = ?",
                new Object[] {userId, appId, entityId, permItemId}, new ResultSetHandler<List<Long>>() {
                    @Override
                    public List<Long> handle(ResultSet rs) throws Exception {
                        List<Long> ids = new ArrayList<Long>();
                        while (rs.next()) {
                            ids.add(rs.getLong(1));
                        }
                        return ids;
                    }
                });
        return new HasPermOrgResult(all, orgs);
    }
}
