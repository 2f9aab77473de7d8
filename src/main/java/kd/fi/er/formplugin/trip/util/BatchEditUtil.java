/*
 * Answers batch-edit permission questions against the permission tables and builds the operation
 * log entries for a batch edit. The permission checks first ask whether the user is a super user;
 * if not, they count matching rows in t_perm_userpermdetail, all through executeSql and check. The
 * log methods derive a before and after text for the changed field from the returnData map,
 * reading combo display names from a value-to-name map under combofieldList, the shape
 * getCombofieldList builds. They then either return an AppLogInfo via recordLogInfo or save the
 * entry through OperationLogUtil. checkIsModify and getAppFid are standalone lookups.
 */
package kd.fi.er.formplugin.trip.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.er.business.log.OperationLogUtil;
import kd.fi.er.formplugin.trip.checking.HotelAndPlaneCheckingBillList;

import org.apache.commons.lang.StringUtils;

/**
 * 批量编辑相关权限
 *
 */
public class BatchEditUtil {

    /**
     *
     * @param userId
     * @param dimId
     * @param appFid
     * @param billFormId
     * @return
     * @see t_perm_userpermdetail 用户特权明细表
     */
    public static boolean checkIsPerm(long userId, long dimId, String appFid, String billFormId) {
       //  先判断是否是超级管理，超级管理员直接上全功能权限
        if(checkIsSuperUser(userId)){
            return true;
        }

        // dimId and userId are written into the SQL text, while the form id and app id are bound
        // as parameters; for userId 100 and dimId 5 the filter reads fdimid=5 and fuserid='100'.
        String querySql = String.format("SELECT count(1) num FROM %s  where fentitytypeid=? and fdimid=%s and fuserid='%s' and fbizappid=?", "t_perm_userpermdetail", dimId, userId);
        DataSet dataSet = executeSql(querySql, new Object[]{billFormId, appFid});
        return check(dataSet);
    }

    /**
     * 获取查询结果判断有无权限
     * @param dataSet
     * @return
     *
     */
    private static boolean check(DataSet dataSet) {
        // Starts true, so a data set with no rows counts as permitted; with several rows, the last
        // row decides.
        boolean res = true;
        try {
            for (Row row : dataSet) {
                Integer num = row.getInteger("num");
                //组织维度有特权明细
                if (num>0) {
                    res = Boolean.TRUE;
                }else{
                    res = Boolean.FALSE;
                }
            }
        } finally {
            // The data set is closed even when reading a row throws.
            dataSet.close();
        }
        return res;
    }

    /**
     * 通过业务应用编码获取应用id
     *
     * @param  appId 应用编码
     * @return 应用id
     */
    public static String getAppFid(String appId) {
        String querySql = String.format("SELECT FId , fnumber FROM %s  where fnumber=?", "t_meta_bizapp");
        // App metadata is read on the sys.meta route, unlike the permission queries, which go to
        // sys.
        DataSet dataSet = DB.queryDataSet(HotelAndPlaneCheckingBillList.class.getName(), DBRoute.of("sys.meta"), querySql, new Object[]{appId});
        // Returns an empty string when the number is unknown or the data set is null; with several
        // rows, the last FID wins.
        String appFid = "";
        if(dataSet != null){
            try {
                for (Row row : dataSet) {
                    appFid = row.getString("FID");
                }
            } finally {
                dataSet.close();
            }
        }
        return appFid;
    }

    /**
     * 特权明细中 某个点 的权限
     * @param permitemid
     * @param userId
     * @param dimId
     * @param appFid
     * @param billFormId
     * @return
     */
    public static boolean checkSpecialPerm(String permitemid, long userId, long dimId, String appFid, String billFormId) {
        // 先判断是否是超级管理，超级管理员直接上全功能权限
        if(checkIsSuperUser(userId)){
            return true;
        }
        // Same query as checkIsPerm narrowed by fpermitemid, so it asks for one permission item
        // rather than any detail row.
        String querySql = String.format("SELECT count(1) num FROM %s  where fentitytypeid=? and fdimid=%s and fuserid='%s' and fbizappid=? and fpermitemid=?", "t_perm_userpermdetail", dimId, userId);
        DataSet dataSet = executeSql(querySql, new Object[]{billFormId, appFid, permitemid});
        return check(dataSet);
    }

    /**
     * 执行查询方法
     * @param querySql 查询
     * @param params 查询参数
     * @return
     */
    private static DataSet executeSql(String querySql, Object[] params) {
        // Every permission query here runs on the sys route, with HotelAndPlaneCheckingBillList's
        // name as the query key.
        return DB.queryDataSet(HotelAndPlaneCheckingBillList.class.getName(), DBRoute.of("sys"), querySql, params);
    }

    /**
     *    判断是否为超级用户
     * @param userId 用户id
     * @return true 超级用户
     */
    private static boolean checkIsSuperUser(long userId) {
        // The single count row makes check return true exactly when the user id appears in
        // t_perm_superuser.
        String querySql = String.format("select count(1) num from t_perm_superuser where fuserid=%s", userId);
        DataSet dataSet = executeSql(querySql, new Object[0]);
        return check(dataSet);

    }

    /**
     *
     * @param returnData  前端返回的数据
     * @param modifyProp  要修改的属性
     * @param modifyValue 修改的值
     * @param billRow     被修改的行
     * @param view        前端view
     * @return
     */
    public static AppLogInfo getAppLogInfo(Map<String, Object> returnData, Object modifyProp,
                                           Object modifyValue, DynamicObject billRow, IFormView view) {
        // 获取修改前的字段值
        Object prop = billRow.get(modifyProp.toString());
        // Starts from the raw field text; a null field gives an empty string.
        String modifyBeforeName = prop == null ? "" : prop.toString();

        // For combo fields, the stored value is replaced by its display name; a value missing from
        // the map yields null.
        if (returnData.containsKey("combofieldList")) {
            Map<String, String> keyValueMap = (HashMap) returnData.get("combofieldList");
            modifyBeforeName = keyValueMap.get(prop);
        }

        // 获取修改后的字段名称 优先取 afterLocaleName string值， 再取dateStr，否者val的值
        String modifyAfterName = returnData.containsKey("afterLocaleName") ? returnData.get("afterLocaleName").toString() :
                (returnData.containsKey("dateStr") ? returnData.get("dateStr").toString() : modifyValue.toString());

        // An org edit overrides both sides: after becomes the org text passed in, and before
        // becomes the old org's localized name when the field holds an object.
        if(returnData.containsKey("org")){
            String orgName =  returnData.get("org") == null ? "" : returnData.get("org").toString();
            modifyAfterName = orgName;
            if(prop instanceof DynamicObject){
                DynamicObject org = (DynamicObject)prop;
                modifyBeforeName = org.getLocaleString("name").getLocaleValue();
            }
        }

        // Example: for field key status, with returnData mapping status to Status and
        // combofieldList mapping A to Draft, an old value A and new value B give before Draft and
        // after B, since neither afterLocaleName nor dateStr is present.
        String msg = String.format(ResManager.loadKDString("单据%1$s，修改字段：%2$s，修改前：%3$s，修改后：%4$s。", "OrderBillListForEM_18", "fi-er-formplugin", new Object[0]),
                billRow.get("ordernum"), returnData.get(modifyProp.toString()), modifyBeforeName, modifyAfterName);

        // returnData must hold an entityId entry, or calling toString on its null value throws.
        return recordLogInfo(msg, RequestContext.get().getOrgId(), returnData.get("entityId").toString(), view);
    }

    /**
     * Derives the same before and after texts as getAppLogInfo, but instead of returning a log
     * object it saves the entry at once through OperationLogUtil under the batchedit operation,
     * keyed by the bill's order number.
     */
    public static void  getOpAppLogInfo(Map<String, Object> returnData, Object modifyProp,
                                                    Object modifyValue, DynamicObject billRow, IFormView view){
        // 获取修改前的字段值
        Object prop = billRow.get(modifyProp.toString());
        String modifyBeforeName = prop == null ? "" : prop.toString();

        if (returnData.containsKey("combofieldList")) {
            Map<String, String> keyValueMap = (HashMap) returnData.get("combofieldList");
            modifyBeforeName = keyValueMap.get(prop);
        }

        // 获取修改后的字段名称 优先取 afterLocaleName string值， 再取dateStr，否者val的值
        String modifyAfterName = returnData.containsKey("afterLocaleName") ? returnData.get("afterLocaleName").toString() :
                (returnData.containsKey("dateStr") ? returnData.get("dateStr").toString() : modifyValue.toString());

        if(returnData.containsKey("org")){
            String orgName =  returnData.get("org") == null ? "" : returnData.get("org").toString();
            modifyAfterName = orgName;
            if(prop instanceof DynamicObject){
                DynamicObject org = (DynamicObject)prop;
                modifyBeforeName = org.getLocaleString("name").getLocaleValue();
            }
        }
        // The message is formatted before being wrapped, so the bridge carries the filled text
        // under the OrderBillListForEM_18 key.
        MultiLangEnumBridge msg = new MultiLangEnumBridge(String.format("单据%1$s，修改字段：%2$s，修改前：%3$s，修改后：%4$s。", billRow.get("ordernum"), returnData.get(modifyProp.toString()), modifyBeforeName, modifyAfterName),
                "OrderBillListForEM_18", "fi-er-formplugin");
        MultiLangEnumBridge opName = new MultiLangEnumBridge("批量修改", "OrderBillListForEM_21", "fi-er-formplugin");
        OperationLogUtil.saveLogInfo(billRow.getString("ordernum"), msg, RequestContext.get().getOrgId(), "batchedit",opName, view);

    }



    /**
     * Fills an AppLogInfo with the current user, the form's app id, the entity, org, server time,
     * client type and IP, and the batch-edit operation name, then returns it without saving it.
     */
    protected static AppLogInfo recordLogInfo(String msg, Long orgId, String entityId, IFormView view) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        // 获取业务appID
        String appNumber = view.getFormShowParameter().getAppId();
        // A single space is kept when the form has no app number or the app is not in the metadata
        // cache.
        String appId = " ";
        if (StringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (null != appInfo) {
                appId = appInfo.getId();
            }
        }
        logInfo.setBizAppID(appId);
        logInfo.setBizObjID(entityId);
        // 组织为空或为0时取当前组织
        if(orgId != null && Long.compare(0L, orgId) != 0){
            // The given org is used only when it is non-null and non-zero; otherwise the context
            // org is recorded.
            logInfo.setOrgID(orgId);
        }else{
            logInfo.setOrgID(RequestContext.get().getOrgId());
        }
        TimeService timeService = new TimeService();
        logInfo.setOpTime(timeService.getCurrentSystemTime());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(ResManager.loadKDString("批量修改", "OrderBillListForEM_21", "fi-er-formplugin", new Object[0]));
        logInfo.setOpDescription(msg);
        return logInfo;
    }

    /**
     * 获取下拉列表的值，为保存日志准备
     *
     * @param view
     * @param prop
     * @return
     */
    public static Map<String, String> getCombofieldList(IFormView view, String prop) {
        // prop must name a combo property of the view's entity; any other property makes the cast
        // fail.
        MainEntityType type = MetadataServiceHelper.getDataEntityType(view.getEntityId());
        ComboProp comboProp = (ComboProp) type.findProperty(prop);
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        Map<String, String> keyValueMap = new HashMap<>(comboItems.size());
        // Maps each item value to its localized caption, the map getAppLogInfo reads under
        // combofieldList.
        comboItems.forEach(k -> keyValueMap.put(k.getValue(), k.getName().getLocaleValue()));
        return keyValueMap;
    }

    /**
     * 根据实体和实体属性判断，页面传递的值是否为下拉列表中的有效值
     *
     * @param entityId
     * @param propName
     * @param modifyValue
     * @return
     */
    public static boolean checkIsModify(String entityId, String propName, String modifyValue){
        DynamicProperty property = EntityMetadataCache.getDataEntityType(entityId).getProperty(propName);
        // Non-combo properties are not checked and count as valid.
        if(property instanceof ComboProp){
            ComboProp comboProp = (ComboProp)property;
            List<ValueMapItem> comboItems = comboProp.getComboItems();
            // Two items with the same value would make toMap throw an IllegalStateException.
            Map<String,String> collect = comboItems.stream().collect(Collectors.toMap(ValueMapItem::getValue, obj -> obj.getName().getLocaleValue()));
            if(collect.containsKey(modifyValue)){
                return Boolean.TRUE;
            }else{
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }
}
