/*
 * Adds user-authorization actions and data-permission filtering to the list of er_payeer payee
 * records. setFilter narrows the rows to the current user's own records or to organizations the
 * user may see. filterContainerInit either hides the authorization button or defaults the enable
 * filter, depending on the mode that isFullApp reports. An editauth or clearandeditauth operation
 * opens a user picker, and its close callback feeds updatePayeeUser and getAuthResult, which write
 * the picked users into each selected payee's userid collection in size-limited batches; clearauth
 * goes through a yes/no confirm to gotoClearAuth. Both paths read the current selection again
 * through getListSelectedRows and remove user rows by SQL through deleteUseridByPayeeID.
 */
package kd.fi.er.formplugin.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 收款信息List插件
 */
public class PayeeListPlugin extends AbstractListPlugin {

    /**
     * Callback id of the clear-users confirmation box; confirmCallBack matches on it to run
     * gotoClearAuth.
     */
    private static final String CLEARAUTH_CONFIRM = "clearauthConfirm";

    /**
     * Operation keys, also reused as close-callback action ids so that closedCallBack and
     * updatePayeeUser know whether old users are cleared.
     */
    private static final String CLEAR_AND_EDIT_AUTH = "clearandeditauth";
    private static final String EDIT_AUTH = "editauth";
    private static final String CLEAR_AUTH = "clearauth";

    // 最大的基数
    private static final double MAX_BASE_NUM = 10000;

    /**
     * Database route key and table used by deleteUseridByPayeeID; the table's fid column is
     * matched against payee ids.
     */
    private static final String ER_DBKEY = "er";
    private static final String USERID_TB_NAME = "t_er_payeeuser";
    /**
     * Field name of the enabled flag, shared by the list's default filter and the user picker's
     * filter.
     */
    private static final String ENABLE = "enable";
    private static final Log logger = LogFactory.getLog(PayeeListPlugin.class);


    @Override
    public void filterContainerInit(FilterContainerInitArgs e) {
        super.filterContainerInit(e);
        String appId = getView().getFormShowParameter().getAppId();
        // 全局部署 或 dhc 应用时隐藏授权按钮
        if (isFullApp(appId) || StringUtils.equals("dhc", appId)) {
            // In full-app or dhc mode the bar_editauth button is hidden and the enable default
            // below is not set.
            getView().setVisible(Boolean.FALSE, new String[]{"bar_editauth"});
        }
        else{
            // 设置默认选择启用状态的数据
            List<FilterColumn> commonFilterColumns = e.getCommonFilterColumns();
            // Only a common filter column named enable gets the default value 1, so the list opens
            // on enabled payees; other columns keep their defaults.
            for(FilterColumn filterColumn:commonFilterColumns){
                String fieldName = filterColumn.getFieldName();
                if(ENABLE.equals(fieldName)){
                    filterColumn.setDefaultValue("1");
                }
            }
        }
    }

    /**
     * 获取是否全局部署，优先取datafilter参数
     */
    private boolean isFullApp(String appId) {
        // 取datafilter参数
        String datafilter = (String) this.getView().getFormShowParameter().getCustomParam("datafilter");
        // A non-empty datafilter parameter overrides the service lookup; Boolean.parseBoolean
        // gives true only for the text true in any case, so any other non-empty value means not
        // full-app.
        if (StringUtils.isNotEmpty(datafilter)) {
            return Boolean.parseBoolean(datafilter);
        }
        // Without the parameter, the answer comes from CommonServiceHelper for this app id.
        return CommonServiceHelper.isFullApp(appId);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        // 数据权限过滤
        String appid = this.getView().getFormShowParameter().getAppId();
        QFilter listFilter = null;
        // The id is trimmed and lower-cased, and null becomes empty so the blank check below can
        // reject it.
        appid = null == appid ? "" : appid.trim().toLowerCase();
        // The bos_listf7 form gets no extra filter from this method.
        if (!"bos_listf7".equals(getView().getFormShowParameter().getFormId())) {
            Long userId = CommonServiceHelper.getCurrentUserID();
            // In full-app or dhc mode a row is visible when the current user created it, is among
            // its userid users, or is its payer; the three conditions are joined with or.
            if (isFullApp(appid) || StringUtils.equals("dhc", appid)) {
                listFilter = new QFilter("creator", "=", userId);
                listFilter = listFilter.or("userid.fbasedataid", "=", userId);
                listFilter = listFilter.or("payer", "=", userId);
            } else {
                // 已有创建组织过滤条件时不再追加权限过滤
                if (!qFilters.stream().anyMatch(v -> "createorg.id".equals(v.getProperty()))) {
                    if (StringUtils.isBlank(appid)){
                        // Looking up permitted organizations needs an app id, so a blank one stops
                        // the list with a business exception.
                        throw new KDBizException(ResManager.loadKDString("appid为空，正确配置appid。", "PayeeListPlugin_6", "fi-er-formplugin", new Object[0]));
                    }
                    // Permission item 47150e89000000ac on er_payeer is checked for the current
                    // user within this app, and the result with the permitted orgs is logged.
                    HasPermOrgResult orgsResult = PermissionServiceHelper.getAllPermOrgs(userId, appid, "er_payeer",
                            "47150e89000000ac");
                    logger.info(String.format("当前用户:%s,对应用:%s,实体:%s,权限项id:%s,是否具有全部组织权限:%s,具有权限的组织为:%s",
                            userId, appid, "er_payeer", "47150e89000000ac",
                            orgsResult.hasAllOrgPerm(), SerializationUtils.toJsonString(orgsResult.getHasPermOrgs())));
                    // A user with permission on all orgs gets no filter; anyone else sees only
                    // rows whose createorg is in the permitted set.
                    if (!orgsResult.hasAllOrgPerm()) {
                        listFilter = new QFilter("createorg.id", "in", orgsResult.getHasPermOrgs());
                    }
                }
            }
        }
        // listFilter stays null for the F7 form, when a createorg filter exists, or when all orgs
        // are permitted, and in those cases the filter list is left unchanged.
        if (listFilter != null) {
            qFilters.add(listFilter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // All three authorization keys go to editAuth, which chooses between the picker and the
        // confirmation by key.
        switch (operateKey) {
            case "editauth":
            case "clearandeditauth":
            case "clearauth":
                this.editAuth(operateKey);
                break;
            default:
                break;
        }
    }

    private void editAuth(String type) {
        ListSelectedRowCollection rows = this.getListSelectedRows();
        // Between 1 and 50 selected rows are required; getListSelectedRows returns null outside a
        // ListView, which falls through to the select-data tip.
        if (rows != null && rows.size() >= 1) {
            if (rows.size() > 50) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("为保证性能，请选择不超过50条数据。","PayeeListPlugin_1","fi-er-formplugin",new Object[0]));
                return;
            }

            switch (type) {
                case EDIT_AUTH:
                case CLEAR_AND_EDIT_AUTH:
                    // 弹出用户列表选择的界面
                    ListShowParameter userList = ShowFormHelper.createShowListForm("bos_user", true);
                    ListFilterParameter lfp = new ListFilterParameter();
                    lfp.setFilter(new QFilter(ENABLE, "=", Boolean.TRUE));
                    userList.setListFilterParameter(lfp);
                    userList.setCloseCallBack(new CloseCallBack(this,type));
                    this.getView().showForm(userList);
                    break;
                case CLEAR_AUTH:
                    // Clearing asks for confirmation first; the answer comes back through
                    // confirmCallBack under CLEARAUTH_CONFIRM.
                    this.getView().showConfirm(ResManager
                                    .loadKDString("确认清除使用人吗？", "PayeeListPlugin_2", "fi-er-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener(CLEARAUTH_CONFIRM));
                    break;
                default:
                    break;
            }
        } else {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PayeeListPlugin_0", "fi-er-formplugin", new Object[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case EDIT_AUTH:
            case CLEAR_AND_EDIT_AUTH:
                // The picked users arrive as the returned row collection, and only a non-null
                // return is processed.
                ListSelectedRowCollection users = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (users !=null) {
                    // More than 10000 users is refused with a tip before any data is loaded or
                    // changed.
                    if (users.size() > MAX_BASE_NUM) {
                        this.getView().showTipNotification(ResManager.loadKDString("为保证性能，选择的人员数据不能超过10000条。","PayeeListPlugin_3","fi-er-formplugin",new Object[0]));
                        return;
                    }
                    this.updatePayeeUser(users,actionId);
                }
                break;
            default:
                break;
        }

    }

    private void updatePayeeUser(ListSelectedRowCollection users, String operateNum){
        ListSelectedRowCollection payees = getListSelectedRows();
        // Payees are taken from the current list selection again rather than from the callback.
        if (payees != null && payees.size() >= 1){
            boolean isClearOld;
            // editauth keeps the existing users and only adds to them; clearandeditauth removes
            // them first.
            if (EDIT_AUTH.equals(operateNum)){
                isClearOld = false;
            }else{
                isClearOld = true;
            }
            Object[] payeeIds = payees.getPrimaryKeyValues();
            Object[] userIds = users.getPrimaryKeyValues();
            // Users come from the cache keyed by primary key, and payees are loaded with only id,
            // userid and isshare, the fields the authorization writes.
            Map<Object, DynamicObject> userDOMap = BusinessDataServiceHelper.loadFromCache("bos_user", new QFilter[]{new QFilter("id", "in", userIds)});
            List<DynamicObject> payeeDyms = CommonServiceHelper.transferArrayToList(
                    BusinessDataServiceHelper.load("er_payeer", "id,userid,isshare",
                    new QFilter("id", "in", payeeIds).toArray()));
            // The success tip appears only when at least one batch was saved.
            if (getAuthResult(payeeDyms,userDOMap,isClearOld)){
                this.getView().showSuccessNotification(ResManager.loadKDString("授权成功。", "PayeeListPlugin_4", "fi-er-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 获取授权结果，按数据量将收款信息和用户分组后批量追加使用人并保存
     * @param payeeDyms 选中的收款信息
     * @param userDOMap 选中的用户
     * @param isClearOld 是否清除旧的使用人
     * @return 是否授权成功
     */
    private boolean getAuthResult(List<DynamicObject> payeeDyms, Map<Object, DynamicObject> userDOMap ,boolean isClearOld){
        // Batches are sized so that payees per batch times users per batch stays near
        // MAX_BASE_NUM. Example: 30 payees and 1000 users give objectNum ceil(30000/10000)=3,
        // groupPayerInfoSize 30/3=10 and groupPayerInfoNum ceil(30/10)=3, so there are three saves
        // of ten payees, each with all 1000 users.
        if (payeeDyms!=null && userDOMap!=null){
            boolean isAuth = false;
            int userSize = userDOMap.size();

            // 需要处理的收款信息数据个数
            int payInfoSize = payeeDyms.size();

            // 人数据个数需要授权不同收款信息的基数
            int objectNum = (int) Math.ceil(userSize*payInfoSize/MAX_BASE_NUM);
            // 需要多少组收款信息进行处理
            int groupPayerInfoNum = objectNum;
            // 每组收款信息操作的收款信息个数
            int groupPayerInfoSize = payInfoSize/objectNum;
            // Recomputing the group count with a ceiling covers payees left over by integer
            // division; for example, 7 payees with objectNum 3 give a size of 2 and 4 groups.
            if (groupPayerInfoSize >= 1){
                groupPayerInfoNum = (int) Math.ceil((double) payInfoSize / groupPayerInfoSize);
            }
            // 需要将人数据多少组包裹
            int groupUserNum = 1;
            // 每组人操作的人个数
            int groupUserSize = userSize;
            // A size below 1 means objectNum exceeds the payee count. The group count then
            // doubles, halving the group size, until size times users is within the base or the
            // size reaches 1; if it is still over, users are split into ceil(userSize/10000)
            // groups. Example: 3 payees and 20000 users end with 4 payee groups of 1 and 2 user
            // groups of 10000, and the fourth payee group finds nothing left and saves nothing.
            if (groupPayerInfoSize < 1){
                // 每组收款信息不足一个时，按倍数重新拆分收款信息分组
                groupPayerInfoNum = 1;
                // 将收款信息分为多组时每组达到的数据量
                groupPayerInfoSize = payInfoSize;
                while (groupPayerInfoSize > 1 && groupPayerInfoSize*groupUserSize > MAX_BASE_NUM){
                    groupPayerInfoNum = groupPayerInfoNum << 1;
                    groupPayerInfoSize = (int) Math.ceil((double) payInfoSize /groupPayerInfoNum);
                }

                if (groupPayerInfoSize*groupUserSize > MAX_BASE_NUM){
                    // 拆分收款信息仍超出基数时，再将人的数据分组
                    groupUserNum = (int) Math.ceil(userSize/MAX_BASE_NUM);
                    groupUserSize = userSize/groupUserNum;
                }
            }
            // These three buffers are reused across groups and cleared at the start of each one.
            List<Object> payeePkIds = new ArrayList<>();
            List<DynamicObject> payDymInOneGroup = new ArrayList<>();
            Map<Object, DynamicObject> userMapInOneGroup = new HashMap<>();

            // 循环遍历 收款信息
            Iterator<DynamicObject> payerIterator = payeeDyms.iterator();
            for (int i = 0; i<groupPayerInfoNum;i++){
                int j = 0;
                payDymInOneGroup.clear();
                // Each payee taken is removed from payeeDyms, so the list is consumed as groups
                // fill and each group continues where the previous one stopped.
                while (j++<groupPayerInfoSize && payerIterator.hasNext()){
                    DynamicObject payeeDym = payerIterator.next();
                    payDymInOneGroup.add(payeeDym);
                    payerIterator.remove();
                }
                // 删除收款信息对应的旧使用人
                if (isClearOld){
                    payeePkIds.clear();
                    payDymInOneGroup.stream().forEach(payDym->payeePkIds.add(payDym.getPkValue()));
                    deleteUseridByPayeeID(payeePkIds.toArray());
                    payDymInOneGroup.forEach(payDym -> payDym.getDynamicObjectCollection("userid").clear());
                }
                // 复制用户集合用于分组遍历
                Map<Object, DynamicObject> userMap = (Map<Object, DynamicObject>)((HashMap)userDOMap).clone();
                Iterator userIterator = userMap.entrySet().iterator();
                for (int m=0;m<groupUserNum;m++){
                    // 本次操作每批数据个数
                    int n=0;
                    userMapInOneGroup.clear();
                    while (n++ < groupUserSize && userIterator.hasNext()){
                        Map.Entry<Object, DynamicObject> entry = (Map.Entry<Object, DynamicObject>) userIterator.next();
                        userMapInOneGroup.put(entry.getKey(),entry.getValue());
                        userIterator.remove();
                    }
                    // 给本组收款信息追加本组使用人
                    Iterator<DynamicObject> payInOneGroupIterator = payDymInOneGroup.iterator();
                    // Every payee in the group is marked shared and gets the batch's users merged
                    // into its userid collection; an empty user batch leaves the payees untouched.
                    while (payInOneGroupIterator.hasNext() && userMapInOneGroup.size()>0){
                        DynamicObject payeeDym = payInOneGroupIterator.next();
                        payeeDym.set("isshare",Boolean.TRUE);
                        payeeDym.set("userid",this.generateMultiPropValue(payeeDym,"userid",userMapInOneGroup));
                    }
                    // The group is saved once per user batch, so a payee group that meets several
                    // user batches is saved several times, each save carrying the users gathered
                    // so far.
                    if (payDymInOneGroup.size() > 0 && userMapInOneGroup.size()>0){
                        if (!isAuth){
                            isAuth= true;
                        }
                        SaveServiceHelper.save(payDymInOneGroup.toArray(new DynamicObject[payDymInOneGroup.size()]));
                    }
                }
            }
            // True once any save has been issued.
            return isAuth;
        }
        return false;
    }

    /**
     * Builds a new userid collection holding the union of the payee's current users and the given
     * ones, keyed by user id so that a user already present is not added twice; for such a user
     * the new entry replaces the old one.
     */
    private DynamicObjectCollection generateMultiPropValue(DynamicObject entity, String propName,
                                                           Map<Object, DynamicObject> userDOMap) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity.getDataEntityType().getName());
        DynamicCollectionProperty currentProp = (DynamicCollectionProperty) entityType.getProperty(propName);
        DynamicObjectCollection collection = entity.getDynamicObjectCollection("userid");
        Map<Object, DynamicObject> userIDSet = new HashMap<>();
        for (DynamicObject user : collection) {
            Object userId = user.get("fbasedataid");
            // The base-data id may be held as a Long or as the loaded user object, so both forms
            // are reduced to the same key.
            if (userId instanceof Long) {
                userIDSet.put(userId, user);
            } else if (userId instanceof DynamicObject) {
                userIDSet.put(((DynamicObject)userId).getPkValue(), user);
            }
        }

        Map<Object, DynamicObject> finalUserIDSet = new HashMap<>();
        userDOMap.forEach((key,userDO)->{
            // New entries are created from the item type of the propName property and hold only
            // the user's primary key.
            DynamicObject newObj = new DynamicObject(currentProp.getDynamicCollectionItemPropertyType());
            newObj.set("fbasedataid", userDO.getPkValue());
            finalUserIDSet.put(userDO.getPkValue(),newObj);
        });
        userIDSet.putAll(finalUserIDSet);
        // A fresh collection owned by entity replaces the one read above, and the caller sets it
        // back onto userid.
        collection = new DynamicObjectCollection(currentProp.getDynamicCollectionItemPropertyType(), entity);
        for (Map.Entry<Object, DynamicObject> entry : userIDSet.entrySet()) {
            collection.add(entry.getValue());
        }

        return collection;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case CLEARAUTH_CONFIRM:
                // Only a Yes answer clears; any other answer leaves the users untouched.
                if (MessageBoxResult.Yes.equals(result)) {
                    this.gotoClearAuth();
                }
                break;
            default:
                break;
        }
    }

    private void gotoClearAuth() {
        ListSelectedRowCollection listSelectedRows = this.getListSelectedRows();
        if (listSelectedRows != null && listSelectedRows.size() >= 1) {
            Object[] payeePkIds = listSelectedRows.getPrimaryKeyValues();
            // User rows are deleted by SQL first; isshare is reset and saved only when that delete
            // reports success and at least one payee was loaded.
            boolean isSuccess = deleteUseridByPayeeID(payeePkIds);
            DynamicObject[] payeeDyms = BusinessDataServiceHelper.load("er_payeer", "id,isshare",
                    new QFilter("id", "in", payeePkIds).toArray());
            if (isSuccess){
                for (DynamicObject payeeDym : payeeDyms){
                    payeeDym.set("isshare",Boolean.FALSE);
                }
                if (payeeDyms.length > 0){
                    SaveServiceHelper.save(payeeDyms);
                    this.getView().showSuccessNotification(ResManager.loadKDString("取消授权成功。","PayeeListPlugin_5","fi-er-formplugin",new Object[0]));
                }
            }
        }

    }

    private ListSelectedRowCollection getListSelectedRows() {
        IFormView formView = this.getView();
        // Only a list view has a selection; any other view yields null, which each caller treats
        // as nothing selected.
        if (formView instanceof ListView) {
            ListView list = (ListView) formView;
            return list.getSelectedRows();
        }
        return null;
    }


    private boolean deleteUseridByPayeeID(Object[] payeePkIds){
        boolean isSuccess;
        // Null or empty ids return false without touching the database.
        if (payeePkIds == null || payeePkIds.length<1){
            return false;
        }

        // One placeholder per id keeps the ids as bound parameters; three ids give delete from
        // t_er_payeeuser where fid in (?,?,?).
        StringBuilder deleteSQLSb = new StringBuilder("delete from ").append(USERID_TB_NAME).append(" where fid in (");
        for (int i = 0; i < payeePkIds.length; ++i) {
            if (i > 0) {
                deleteSQLSb.append(',');
            }
            deleteSQLSb.append('?');
        }
        deleteSQLSb.append(')');

        // The result of DB.execute on the er route is passed straight back to the caller.
        isSuccess = DB.execute( DBRoute.of(ER_DBKEY), deleteSQLSb.toString(), payeePkIds);
        return isSuccess;
    }

}
