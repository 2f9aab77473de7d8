/*
 * Works out which travel suppliers still need the current user's grant, and opens the page where
 * the user gives it. checkServerAuth chains the steps: getNotGrantServers queries enabled
 * suppliers that ask for a grant, minus those in grantedServers. judgeTrial then keeps one row per
 * number whose organisations are served, and openRemindPage shows the grant form with the numbers
 * joined by commas. grantedServers and getCurrentUserNo both read the current user from the
 * request context. syncData later pushes each saved grant row to its supplier.
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * The users' grants to travel service suppliers. A supplier ("er_biz_info") asks for the grant
 * of its users when "authorizresyncuser" is "1"; a user's grant is a row of "er_trip_usergrant"
 * ("grantuser", "grantservers", "grant" = "1").
 */
public class TripUserGrantUtils {

    /**
     * Used only by syncData, to log a supplier that could not be reached.
     */
    private static final Log logger = LogFactory.getLog(TripUserGrantUtils.class);

    public static final String BIZ_INFO = "er_biz_info";
    public static final String USER_GRANT = "er_trip_usergrant";
    public static final String AUTH_FORM_PC = "er_trip_auth";
    public static final String AUTH_FORM_MOB = "er_trip_auth_mb";
    /**
     * Action id of the close callback, which the plugin passed to openRemindPage receives when the
     * grant page closes.
     */
    public static final String AUTH_CALLBACK = "tripusergrant";

    private TripUserGrantUtils() {
    }

    /** The number of the current user. */
    public static String getCurrentUserNo() {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "number", new QFilter[] {new QFilter("id", "=", userId)});
        // Null when no "bos_user" row has the current user's id.
        return user == null ? null : user.getString("number");
    }

    /** The enabled suppliers of the number that ask for their users' grant. */
    public static DynamicObjectCollection getServers(String serverNumber) {
        // All three conditions are joined with AND; the two flags compare as the string "1".
        QFilter filter = new QFilter("number", "=", serverNumber);
        filter.and(new QFilter("authorizresyncuser", "=", "1"));
        filter.and(new QFilter("enable", "=", "1"));
        return QueryServiceHelper.query(BIZ_INFO, "id,number,name,authroziedcontent_tag", new QFilter[] {filter});
    }

    /** The suppliers the page was opened for (custom parameter "server", comma separated). */
    public static String getViewParamServer(FormShowParameter showParameter) {
        Object server = showParameter.getCustomParam("server");
        // An absent parameter becomes "", so callers can split the result without a null check.
        return server == null ? "" : server.toString();
    }

    /**
     * Gathers supplier numbers from every granted row of the current user. One row's
     * "grantservers" may list several numbers; each is trimmed, so rows " A, B" and "B" give {A,
     * B}.
     */
    private static Set<String> grantedServers() {
        long userId = RequestContext.get().getCurrUserId();
        QFilter filter = new QFilter("grantuser", "=", userId);
        filter.and(new QFilter("grant", "=", "1"));
        DynamicObjectCollection grants = QueryServiceHelper.query(USER_GRANT, "grantservers", new QFilter[] {filter});
        Set<String> servers = new HashSet<>();
        for (DynamicObject grant : grants) {
            String granted = grant.getString("grantservers");
            if (StringUtils.isNotBlank(granted)) {
                for (String server : StringUtils.split(granted, ',')) {
                    servers.add(server.trim());
                }
            }
        }
        return servers;
    }

    /**
     * The suppliers (of the given numbers, or all when none given) that ask for a grant the
     * current user has not given yet.
     */
    public static DynamicObjectCollection getNotGrantServers(String serverNumbers) {
        QFilter filter = new QFilter("authorizresyncuser", "=", "1");
        filter.and(new QFilter("enable", "=", "1"));
        // A blank argument adds no number filter, so every supplier that asks for a grant is a
        // candidate. Otherwise "A, B" becomes the list [A, B].
        if (StringUtils.isNotBlank(serverNumbers)) {
            List<String> numbers = new ArrayList<>();
            for (String number : StringUtils.split(serverNumbers, ',')) {
                numbers.add(number.trim());
            }
            filter.and(new QFilter("number", "in", numbers));
        }
        Set<String> granted = grantedServers();
        // The exclusion is added only when the user has granted something.
        if (!granted.isEmpty()) {
            filter.and(new QFilter("number", "not in", granted));
        }
        return QueryServiceHelper.query(BIZ_INFO, "id,number,name,authroziedcontent_tag", new QFilter[] {filter});
    }

    /**
     * The suppliers to offer for a grant, each once: those that serve the current user's
     * organisation with at least one of their pages.
     */
    public static List<DynamicObject> judgeTrial(DynamicObjectCollection servers) {
        // A LinkedHashMap keeps the first row of each number in input order; rows with a blank
        // number are dropped.
        Map<String, DynamicObject> byNumber = new LinkedHashMap<>();
        if (servers != null) {
            for (DynamicObject server : servers) {
                String number = server.getString("number");
                if (StringUtils.isNotBlank(number) && !byNumber.containsKey(number)) {
                    byNumber.put(number, server);
                }
            }
        }
        // With nothing left, the trial-organisation lookup is skipped.
        if (byNumber.isEmpty()) {
            return new ArrayList<>(0);
        }
        Map<String, Map<String, Boolean>> trialOrgs = TripCommonUtil.getTripBusinessServerTrialOrg(new ArrayList<>(byNumber.keySet()));
        List<DynamicObject> result = new ArrayList<>(byNumber.size());
        for (Map.Entry<String, DynamicObject> entry : byNumber.entrySet()) {
            Map<String, Boolean> pages = trialOrgs.get(entry.getKey());
            // A supplier stays when at least one of its page flags is TRUE. For example,
            // {pc=false, mobile=true} is kept, while a missing entry or all-false flags drop it.
            if (pages != null && pages.containsValue(Boolean.TRUE)) {
                result.add(entry.getValue());
            }
        }
        return result;
    }

    /** Whether the current user must still grant one of the suppliers. */
    public static boolean judgeIsOpenPage(DynamicObjectCollection servers) {
        // Null or empty input answers false without querying the grants.
        if (servers == null || servers.isEmpty()) {
            return false;
        }
        Set<String> granted = grantedServers();
        for (DynamicObject server : servers) {
            if (!granted.contains(server.getString("number"))) {
                return true;
            }
        }
        return false;
    }

    /** Opens the page on which the user grants the supplier. */
    public static void openRemindPage(Boolean fromMainPage, IFormView view, Boolean isPC, String server,
        AbstractFormPlugin plugin, String loginExternalPlatforms) {
        FormShowParameter parameter;
        // A null or FALSE isPC opens the mobile form.
        if (Boolean.TRUE.equals(isPC)) {
            parameter = new FormShowParameter();
            parameter.setFormId(AUTH_FORM_PC);
        } else {
            parameter = new MobileFormShowParameter();
            parameter.setFormId(AUTH_FORM_MOB);
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("server", server);
        parameter.setCustomParam("loginExternalPlatforms", loginExternalPlatforms);
        parameter.setCustomParam("frommainpage", fromMainPage);
        // Without a plugin no close callback is registered, so no one is told when the page
        // closes; checkServerAuth passes null here.
        if (plugin != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, AUTH_CALLBACK));
        }
        view.showForm(parameter);
    }

    /**
     * On the mobile trip home page: when the current user has suppliers to grant, the grant page
     * opens and the answer is true.
     */
    public static boolean checkServerAuth(IFormView view, String serverNumbers, boolean isPC) {
        List<DynamicObject> servers = judgeTrial(getNotGrantServers(serverNumbers));
        if (servers.isEmpty()) {
            return false;
        }
        // Numbers are joined as "A,B", the same comma-separated form that getViewParamServer hands
        // back from the "server" parameter.
        StringBuilder numbers = new StringBuilder();
        for (DynamicObject server : servers) {
            if (numbers.length() > 0) {
                numbers.append(',');
            }
            numbers.append(server.getString("number"));
        }
        // Opened as from the main page, with no plugin callback and "false" as the login-platforms
        // parameter.
        openRemindPage(Boolean.TRUE, view, Boolean.valueOf(isPC), numbers.toString(), null, "false");
        return true;
    }

    /** Sends the new grants to their suppliers. */
    public static void syncData(List<DynamicObject> grants, Object loginExternalPlatforms, Object applyBillId) {
        if (grants == null) {
            return;
        }
        for (DynamicObject grant : grants) {
            String server = grant.getString("grantservers");
            Map<String, Object> params = new HashMap<>(8);
            params.put("server", server);
            // "grantuser" may hold the user object or only its id; the primary key is taken in the
            // first case.
            params.put("userId", grant.get("grantuser") instanceof DynamicObject
                ? ((DynamicObject) grant.get("grantuser")).getPkValue() : grant.get("grantuser"));
            params.put("userNo", grant.getString("grantuserno"));
            params.put("loginExternalPlatforms", loginExternalPlatforms);
            params.put("applyBillId", applyBillId);
            try {
                TripCommonUtil.invoke(server, USER_GRANT, null, null, params);
            } catch (Exception e) {
                logger.error("同步用户授权失败:" + server, e);
            }
        }
    }
}
