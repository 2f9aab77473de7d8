/*
 * Adds stakeholder handling to a bill list. It lets the current user also see bills whose
 * projectower field lists them. It also handles two toolbar operations: one replaces the
 * stakeholders of a single bill, the other appends stakeholders to every selected bill. For both,
 * afterDoOperation opens an enabled-user picker with a callback id. closedCallBack then reads the
 * picked user ids, rewrites the projectower entries, saves the bills and writes an operation log.
 * The replace path reloads the bill behind the list's current row each time it needs it: once to
 * preselect users, again to save, and again to log.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.log.OperationLogUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

import org.apache.commons.lang3.StringUtils;

/***
 * @Description: 变更干系人插件
 *
 */
public class ProjectOwerListPlugin
        extends AbstractListPlugin {

    /**
     * Receives only failures from writing the operation log; those are caught, so a logging error
     * does not undo or block stakeholder changes that were already saved.
     */
    private static final Log log = LogFactory.getLog(ProjectOwerListPlugin.class);

    private static final String TOOLBARAP = "toolbarap";
    /**
     * CHANGEDPROJECTOWER and BATCH_ADDPROJECT_OWER are matched case-insensitively against the
     * operation key in afterDoOperation. BATCH_ADDPROJECT_OWER is also the picker's callback id.
     */
    private static final String CHANGEDPROJECTOWER = "changedprojectower";
    private static final String BATCH_ADDPROJECT_OWER = "batchaddprojectower";
    /**
     * Serves both as the callback id for the replace path and as the name of the stakeholder entry
     * field on the bill.
     */
    private static final String PROJECTOWER = "projectower";

    @Override
    public void setFilter(SetFilterEvent e) {
        // The context's user id is parsed into a Long so it can be compared with the stored
        // base-data id.
        Long userId = Long.valueOf(RequestContext.get().getUserId());

        String appId = getView().getFormShowParameter().getAppId();
        // The OR is added only when the event already carries a special data-permission filter, so
        // that filter is widened rather than narrowed. For other app ids the filter is left as it
        // is.
        if ((isFullApp(appId) || "dhc".equals(appId)) && e.getSpecialDataPermQFilter() != null) {
            // Matches bills whose projectower multi-select holds the current user's id.
            QFilter qf = new QFilter("projectower.fbasedataid_id", "=", userId);
            e.getSpecialDataPermQFilter().or(qf);
        }
    }

    /**
     * @description 判断是否为全功能应用
     */
    protected boolean isFullApp(String appId) {
        return CommonServiceHelper.isFullApp(appId);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, clicks on these toolbar items would not reach this plugin.
        this.addItemClickListeners(new String[]{TOOLBARAP, CHANGEDPROJECTOWER, BATCH_ADDPROJECT_OWER});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        Object source = evt.getSource();
        // Only Donothing operations reach the picker logic; any other operation gets only the base
        // handling.
        if (source instanceof Donothing) {
            String operateKey = evt.getOperateKey();
            // Both operations open the same bos_user list filtered to enabled users. They differ
            // only in caption, preselection and callback id.
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_user", true);
            listShowParameter.setShowUsed(true);
            listShowParameter.setShowApproved(true);
            listShowParameter.setShowQuickFilter(true);
            listShowParameter.setShowFilter(true);
            ListFilterParameter lfp = new ListFilterParameter();
            lfp.setFilter(new QFilter("enable", "=", Boolean.TRUE));
            listShowParameter.setListFilterParameter(lfp);
            // Both branches do nothing on a mobile list view.
            if (StringUtils.equalsIgnoreCase(CHANGEDPROJECTOWER, operateKey) && !(getView() instanceof MobileListView)) {
                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                ListView view = (ListView) getView();
                // Replacing works on exactly one bill. Zero or several selected rows show a tip
                // and open no picker.
                if (primaryKeyValues.length != 1) {
                    view.showTipNotification(ResManager.loadKDString("请选择一行数据进行变更干系人操作。", "ProjectOwerListPlugin_1", "fi-er-formplugin"
                            , new Object[0]));
                    return;
                }
                listShowParameter.setCaption(ResManager.loadKDString("变更干系人", "ProjectOwerListPlugin_0", "fi-er-formplugin", new Object[0]));
                // Preselects the bill's current stakeholders, taken from the map keys, so the
                // picker opens with them already ticked.
                listShowParameter.setSelectedRows(getUserInSelectedBillsProjectOwer().keySet().toArray());
                listShowParameter.setCloseCallBack(new CloseCallBack(this, PROJECTOWER));
                view.showForm(listShowParameter);
            } else if (StringUtils.equalsIgnoreCase(BATCH_ADDPROJECT_OWER, operateKey) && !(getView() instanceof MobileListView)) {
                ListView view = (ListView) getView();
                listShowParameter.setCaption(ResManager.loadKDString("追加干系人", "ProjectOwerListPlugin_2", "fi-er-formplugin", new Object[0]));
                listShowParameter.setCloseCallBack(new CloseCallBack(this, BATCH_ADDPROJECT_OWER));
                view.showForm(listShowParameter);
            }
        }
    }

    /**
     * Reads the primary key of the list's current row, cast to Long, and loads the whole bill anew
     * from the data service on every call.
     */
    private DynamicObject getSelectBillProjectOwer() {
        ListView view = (ListView) getView();
        Long pkId = (Long) view.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        return BusinessDataServiceHelper.loadSingle(pkId, view.getEntityTypeId());
    }

    private Map<Long, DynamicObject> getUserInSelectedBillsProjectOwer() {

        // Keys come from FBASEDATAID_id and values are the referenced user objects. The
        // preselection and the logged name list are therefore both read from the saved entries.
        return getSelectBillProjectOwer().getDynamicObjectCollection("projectower").stream().collect(Collectors.toMap(k -> k.getLong("FBASEDATAID_id"), k -> k.getDynamicObject("fbasedataid")));
    }

    private void setUsersToSelectedBillProjectOwer(Set<Long> ids) {
        DynamicObject selectBill = getSelectBillProjectOwer();
        DynamicObjectCollection projectowers = selectBill.getDynamicObjectCollection("projectower");
        // An empty collection has no row to read the entry type from, so a blank row is added only
        // to obtain that type.
        if (projectowers.size() == 0) {
            projectowers.addNew();
        }
        DynamicObjectType projectOwersType = (DynamicObjectType) projectowers.get(0).getDataEntityType();
        // The bill is first saved with no stakeholders, then refilled with one row per picked id
        // and saved again. For example, picking {7, 9} over a stored {5} leaves exactly rows 7 and
        // 9.
        projectowers.clear();
        selectBill.set("projectower", projectowers);
        SaveServiceHelper.save(new DynamicObject[]{selectBill});
        for (Long r : ids) {
            DynamicObject tmpDynamicObject = new DynamicObject(projectOwersType);
            // Both the base-data reference and its id column are set to the raw user id.
            tmpDynamicObject.set("fbasedataid", r);
            tmpDynamicObject.set("FBASEDATAID_id", r);
            projectowers.add(tmpDynamicObject);
        }
        selectBill.set("projectower", projectowers);
        SaveServiceHelper.save(new DynamicObject[]{selectBill});
    }

    private void addUsersToSelectedBillProjectOwer(Set<Long> ids) {
        ListView view = (ListView) getView();
        // Unlike the replace path, this method loads every selected row in one call instead of
        // only the current row.
        Object[] pkIds = view.getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] selectBills = BusinessDataServiceHelper.load(pkIds, view.getListModel().getDataEntityType());
        for (DynamicObject selectBill : selectBills) {
            DynamicObjectCollection projectowers = selectBill.getDynamicObjectCollection("projectower");
            Set<Long> existids = new HashSet<>();
            // Collects the ids each bill already holds, so stakeholders already present are not
            // added twice.
            projectowers.stream().forEach(v -> existids.add((Long) v.get("FBASEDATAID_id")));
            DynamicObjectType projectOwersType;
            // Same blank-row step as the replace path: the type is read from a temporary row,
            // which is then removed.
            if (projectowers.size() == 0) {
                projectowers.addNew();
                projectOwersType = (DynamicObjectType) projectowers.get(0).getDataEntityType();
                projectowers.clear();
            } else {
                projectOwersType = (DynamicObjectType) projectowers.get(0).getDataEntityType();
            }
            for (Long r : ids) {
                DynamicObject tmpDynamicObject = new DynamicObject(projectOwersType);
                tmpDynamicObject.set("fbasedataid", r);
                tmpDynamicObject.set("FBASEDATAID_id", r);
                // Picked ids already present are skipped. A bill holding {5} with {5, 8} picked
                // ends with {5, 8}.
                if (!existids.contains(r)) {
                    projectowers.add(tmpDynamicObject);
                }
            }
            selectBill.set("projectower", projectowers);
            // Each bill is saved on its own.
            SaveServiceHelper.save(new DynamicObject[]{selectBill});
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (StringUtils.equalsIgnoreCase(actionId, PROJECTOWER)) {
            List<ListSelectedRow> selectUsers = (List<ListSelectedRow>) evt.getReturnData();
            Set<Long> ids = new HashSet<>();
            // A picker closed with a null or empty return changes nothing and logs nothing.
            if (selectUsers != null && selectUsers.size() != 0) {
                selectUsers.stream().forEach(v -> ids.add((Long) v.getPrimaryKeyValue()));
                // The stakeholders are saved before the log block, so a log failure caught below
                // leaves the change in place.
                setUsersToSelectedBillProjectOwer(ids);
                try {
                    // 变更干系人操作日志保存上机
                    ListView view = (ListView) getView();
                    String billNo = view.getCurrentSelectedRowInfo().getBillNo();
                    List<String> names = null;
                    // Reloads after saving so the log shows the stored stakeholders. If the map is
                    // empty, names stays null and is formatted as null.
                    Map<Long, DynamicObject> projectOwer = getUserInSelectedBillsProjectOwer();
                    if (projectOwer != null && projectOwer.size() > 0) {
                        names = projectOwer.values().stream().map(user -> user.getLocaleString("name").getLocaleValue()).collect(Collectors.toList());
                    }
                    MultiLangEnumBridge msg = new MultiLangEnumBridge(
                            String.format("编号%1s，变更干系人成功,变更后的人员姓名为%2s", billNo, names), "ProjectOwerListPlugin_3", "fi-er-formplugin");
                    MultiLangEnumBridge opName = new MultiLangEnumBridge("变更干系人", "ProjectOwerListPlugin_0", "fi-er-formplugin");
                    saveOperationLog(billNo,msg,PROJECTOWER,opName);
                } catch (Exception e) {
                    log.error("变更干系人保存上机操作日志报错", e);
                }
            }
        } else if (StringUtils.equalsIgnoreCase(actionId, BATCH_ADDPROJECT_OWER)) {
            List<ListSelectedRow> selectUsers = (List<ListSelectedRow>) evt.getReturnData();
            Set<Long> ids = new HashSet<>();
            if (selectUsers != null && selectUsers.size() != 0) {
                selectUsers.stream().forEach(v -> ids.add((Long) v.getPrimaryKeyValue()));
                addUsersToSelectedBillProjectOwer(ids);
                try {
                    // 追加干系人操作日志保存上机
                    ArrayList<String> names = new ArrayList<>();
                    // Names come from the picker rows, not the bills, so they include users that
                    // some bills already held.
                    selectUsers.forEach(v -> names.add(v.getName()));
                    ListView view = (ListView) getView();
                    // Gathers the bill numbers of all selected rows; they are joined with commas
                    // to form the log's bill number.
                    Set<String> billNos = view.getSelectedRows().stream().map(ListSelectedRow::getBillNo).collect(Collectors.toSet());
                    MultiLangEnumBridge msg = new MultiLangEnumBridge(
                            String.format("编号%1s，追加干系人成功,追加的人员姓名为%2s", billNos, names), "ProjectOwerListPlugin_4", "fi-er-formplugin");
                    MultiLangEnumBridge opName = new MultiLangEnumBridge("追加干系人", "ProjectOwerListPlugin_2", "fi-er-formplugin");
                    saveOperationLog(StringUtils.join(billNos, ","), msg,BATCH_ADDPROJECT_OWER,opName);
                } catch (Exception e) {
                    log.error("追加干系人保存上机操作日志报错", e);
                }
            }
        }
    }

    private void saveOperationLog(String billno, MultiLangEnumBridge msg, String key, MultiLangEnumBridge opName) {
        // Writes the log entry under the current request's org id and against this view.
        OperationLogUtil.saveLogInfo(billno, msg, RequestContext.get().getOrgId(), "", opName, this.getView());
    }


}
