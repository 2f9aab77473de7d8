/*
 * Acts as the list plugin for monthly checking bills (entity er_checkingbill). It narrows the list
 * by parameters passed in by whoever opened it, checks toolbar actions before they run, and opens
 * detail lists or the bill form for a chosen row. It also sends invoice sync requests to a trip
 * service and blocks deleting a bill that still has settlement details. Confirming takes two
 * steps: beforeItemClick validates the selection, shows a confirm dialog and cancels the click,
 * then confirmCallBack runs the "confirmchecking" operation once the user accepts. After the
 * get-checking-bill operation succeeds, a popup opens, and closedCallBack reports its result.
 */
package kd.fi.er.formplugin.trip.checking;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCheckingInvoiceImageInfoUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.common.ExternalConstants;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state beyond constants. Each handler reads the selected rows from the list
 * control again and queries er_checkingbill by their primary keys, so handlers do not depend on
 * one another's earlier results.
 */
public class CheckingBillList extends AbstractListPlugin {
    /**
     * Key of the bill list control. Several methods repeat the literal "billlistap" instead of
     * this constant, so renaming the control means changing both.
     */
    private static final String BILLLISTAP = "billlistap";
    /**
     * Toolbar key passed to addItemClickListeners so that clicks on its items reach
     * beforeItemClick and itemClick.
     */
    private static final String TOOLBARAP = "toolbarap";
    /**
     * Opens the detail list of the single selected bill through showDetailCheckingList(false).
     */
    private static final String VIEWDETAIL_BTN = "viewdetailbtn";
    /**
     * Matched as an operate key in afterDoOperation, not as an item key, to open the bill-fetching
     * popup.
     */
    private static final String GETCHECKINGBILL_BTN = "getcheckingbillbtn";
    /**
     * Item key checked in beforeItemClick. Confirming runs only through the dialog callback, never
     * straight from the click.
     */
    private static final String CONFIRM_BTN = "bar_confirm";
    private static final String DEL_BTN = "bar_del";
    /**
     * Checked in beforeItemClick, which requires exactly one selected bill from
     * Supplier.CHAILVYIHAO, and then handled in itemClick, which opens that bill.
     */
    private static final String VIEW_INVOICE_DETAILS_BTN = "viewinvoicedetails";
    /**
     * Validated in beforeItemClick (1 to 10 rows, all from Supplier.CHAILVYIHAO or with an empty
     * server) before itemClick starts the invoice sync.
     */
    private static final String GET_BILL_INVOICE = "getbillinvoice";


    /**
     * 由于打开该界面的时候，可能会有一些过滤条件上的处理，这么就需要在界面初始化时，对栏目的过滤条件
     * 进行处理
     *
     * @param e
     */
    @Override
    public void setFilter(final SetFilterEvent e) {
        // The base filter handling runs first. The conditions built below come from the opener's
        // custom parameters and add to the list query.
        super.setFilter(e);
        IFormView view = this.getView();
        FormShowParameter showParameter = view.getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // Each custom parameter that is present adds one condition. Absent or null parameters add
        // nothing.
        List<QFilter> customQFilters = new ArrayList();
        if (null != customParams.get("server")) {
            customQFilters.add(new QFilter("server", "=", customParams.get("server")));
        }
        if (null != customParams.get("periodstartdate")) {
            // Dates arrive as objects and are converted from their toString text, so the stored
            // value only needs to print in a form TripCommonUtil.convertToDate accepts.
            Date periodstartdate = TripCommonUtil.convertToDate(customParams.get("periodstartdate").toString());
            customQFilters.add(new QFilter("periodstartdate", ">=", periodstartdate));
        }
        if (null != customParams.get("periodenddate")) {
            Date periodenddate = TripCommonUtil.convertToDate(customParams.get("periodenddate").toString());
            customQFilters.add(new QFilter("periodenddate", "<=", periodenddate));
        }
        if (null != customParams.get("settlemain")) {
            customQFilters.add(new QFilter("settlemain", "=", customParams.get("settlemain")));
        }
        // setCustomQFilters is called only when at least one parameter was present. An
        // unparameterised open leaves the event's custom filters as they were.
        if (!customQFilters.isEmpty()) {
            e.setCustomQFilters(customQFilters);
        }
        //默认排序
        e.setOrderBy("periodstartdate desc, server asc");
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers click listeners on the toolbar and these item keys so that beforeItemClick and
        // itemClick receive them.
        this.addItemClickListeners(new String[]{TOOLBARAP, VIEWDETAIL_BTN, GETCHECKINGBILL_BTN, CONFIRM_BTN, DEL_BTN});
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        super.billListHyperLinkClick(e);
        String fieldName = e.getFieldName();
        // A click on the bill number link cancels the default open and shows the settlement detail
        // list of the focused row instead.
        if ("billnum".equals(fieldName)) {
            e.setCancel(Boolean.TRUE);
            showDetailCheckingList(Boolean.TRUE);
        }
    }

    /**
     * 按钮点击前做提示
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        BillList billList = getControl(BILLLISTAP);
        // Read once here and shared by every branch below. Each branch queries er_checkingbill by
        // these primary keys.
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        IFormView view = this.getView();
        // Confirm check chain: every failed check shows a tip, cancels and returns. If all checks
        // pass, a confirm dialog lists the bills, and the click is still cancelled.
        if (StringUtils.equals(itemKey, CONFIRM_BTN)) {
            if (CollectionUtils.isEmpty(selectedRows)) {
                view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CheckingBillList_22", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            // Selected rows are re-read from the database so the checks below use stored server,
            // bill number, operation type and status values.
            DynamicObjectCollection idSelectedListDate = QueryServiceHelper.query("er_checkingbill", "billnum,server,operationtype,id,settlementamount,billstatusname", new QFilter[]{qFilter});
            if (null == idSelectedListDate || idSelectedListDate.size() == 0) {
                view.showTipNotification(ResManager.loadKDString("选择的账单信息不存在。", "CheckingBillList_10", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Counts distinct non-empty server codes. Rows with an empty server are ignored, so
            // one server mixed with blank servers still passes with a count of 1.
            long count = idSelectedListDate.stream().
                    filter((dynamicObject1) -> dynamicObject1 != null && StringUtils.isNotEmpty(dynamicObject1.getString("server"))).
                    map((dynamicObject1) -> dynamicObject1.getString("server")).distinct().count();
            if (count >= 2L) {
                view.showTipNotification(ResManager.loadKDString("只能同时选择相同服务商的数据。", "CheckingBillList_24", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Any selected row with a blank bill number blocks the confirm. This guarantees every
            // row has a bill number for the prefix handling below.
            long nullBillNumCount = idSelectedListDate.stream().
                    filter((dynamicObject1) -> dynamicObject1 != null && StringUtils.isBlank(dynamicObject1.getString("billnum"))).count();
            if (nullBillNumCount >= 1L) {
                view.showTipNotification(ResManager.loadKDString("存在账单编号为空的数据,请重新选择。", "CheckingBillList_27", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            Set<String> serverSet = idSelectedListDate.stream().
                    filter((dynamicObject1) -> dynamicObject1 != null && StringUtils.isNotEmpty(dynamicObject1.getString("server"))).
                    map((dynamicObject1) -> dynamicObject1.getString("server")).collect(Collectors.toSet());
            // Built before removeAll changes serverSet. It holds the single server code, since the
            // check above allows at most one, or "" when no row has a server, so serverList.get(0)
            // never fails.
            List<String> serverList = serverSet.isEmpty() ? Arrays.asList("") : new ArrayList<>(serverSet);
            //去掉差旅壹号、滴滴、携程的账单，剩下的服务商不支持账单确认
            serverSet.removeAll(Arrays.asList(Supplier.CHAILVYIHAO.name(), Supplier.DIDI.name(), Supplier.XIECHENG.name()));
            // Anything left after the removal is a server that cannot be confirmed. Its display
            // names are looked up in er_biz_info by number and joined with commas for the tip.
            if (!serverSet.isEmpty()) {
                DynamicObjectCollection servers = QueryServiceHelper.query("er_biz_info", "name",
                        new QFilter[]{new QFilter("number", "in", serverSet)});
                List<String> serverNameList = servers.stream().
                        filter((dynamicObject1) -> dynamicObject1 != null && StringUtils.isNotEmpty(dynamicObject1.getString("name"))).
                        map((dynamicObject1) -> dynamicObject1.getString("name")).collect(Collectors.toList());
                String serverName = String.join(",", serverNameList);
                view.showTipNotification(String.format(
                        ResManager.loadKDString("%s服务商的月结账单暂不支持账单确认。", "CheckingBillList_25", "fi-er-formplugin", new Object[0]),
                        serverName));
                evt.setCancel(true);
                return;
            }
            // Collects the distinct prefixes before the first "-". For example, "A100-1", "A100-2"
            // and "B7" give {"A100", "B7"}, a size of 2.
            Set<String> validateBillNums = Sets.newHashSetWithExpectedSize(idSelectedListDate.size());
            List<String> waitConfirmBillNums = idSelectedListDate.stream()
                    .filter((dynamicObject1) -> StringUtils.isNotEmpty(dynamicObject1.getString("billnum")))
                    .map((dynamicObject1) -> dynamicObject1.getString("billnum"))
                    .collect(Collectors.toList());
            for (String waitConfirmBillNum : waitConfirmBillNums) {
                if (waitConfirmBillNum.contains("-")) {
                    waitConfirmBillNum = waitConfirmBillNum.substring(0, waitConfirmBillNum.indexOf("-"));
                }
                validateBillNums.add(waitConfirmBillNum);
            }
            // Counts distinct prefixes, not rows: two selected parts "A100-1" and "A100-2" count
            // as one bill and pass, while "A100" and "B7" are rejected.
            if (serverList.get(0).equals(Supplier.DIDI.name()) && validateBillNums.size() >= 2) {
                view.showTipNotification(ResManager.loadKDString("滴滴服务商的月结账单不支持批量账单确认。", "CheckingBillList_26", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (serverList.get(0).equals(Supplier.DIDI.name())) {
                //滴滴服务类型为8（用餐预订）的账单不能进行账单确认
                long didiNotVehicleCount = idSelectedListDate.stream()
                        .filter(dynamicObject1 -> dynamicObject1 != null && "8".equalsIgnoreCase(dynamicObject1.getString("operationtype")))
                        .count();
                if (didiNotVehicleCount >= 1L) {
                    view.showTipNotification(ResManager.loadKDString("目前暂不支持滴滴服务类型为“用餐预订”的月结账单进行账单确认。", "CheckingBillList_28", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
            if (serverList.get(0).equals(Supplier.XIECHENG.name())) {
                //携程的检查参数如果不是2、3提示已经禁止
                int paramValue = TripSyncConfigUtil.getIntValue("Ctrip_Billing_method", 1);
                if (paramValue != 2 && paramValue != 3) {
                    view.showTipNotification(ResManager.loadKDString("携程服务商的月结账单暂不支持账单确认。", "CheckingBillList_29", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
            // Widens the id filter from above with one LIKE pattern per selected bill, so the
            // second query also returns unselected bills that share a prefix. For example,
            // "A100-1" gives "A100%", a plain "B7" gives "B7%", and for Supplier.XIECHENG every
            // CTRIP_BUSINESSTYPE substring is replaced by "%".
            for (DynamicObject dynamicObject : idSelectedListDate) {
                String billNum = dynamicObject.getString("billnum");
                if (billNum.contains("-")) {
                    billNum = billNum.substring(0, billNum.indexOf("-")) + "%";
                } else {
                    if (serverList.get(0).equals(Supplier.XIECHENG.name())) {
                        for (String businessType : ExternalConstants.CTRIP_BUSINESSTYPE) {
                            billNum = billNum.replace(businessType, "%");
                        }
                    } else {
                        billNum = billNum + "%";
                    }
                }
                qFilter.or(QFilter.like("billnum", billNum));
            }
            // Returns the selected bills plus every bill matching one of the patterns. These are
            // the bills that will actually be confirmed together.
            DynamicObjectCollection allSelectedListData = QueryServiceHelper.query("er_checkingbill", "billnum,server,billstatusname",
                    new QFilter[]{qFilter});
            if (null == allSelectedListData || allSelectedListData.size() == 0) {
                view.showTipNotification(ResManager.loadKDString("选择的账单信息不存在。", "CheckingBillList_10", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Removes LIKE matches whose own prefix differs from a selected prefix. For example,
            // "A100%" also matches "A1001-1", whose prefix "A1001" is not "A100", so that row is
            // dropped. Only rows starting with the prefix are examined, and removal happens on
            // allSelectedListData, not on the list being iterated.
            for (String validateBillNum : validateBillNums) {
                List<DynamicObject> samePreBillNums = allSelectedListData.stream()
                        .filter(dynamicObject1 -> dynamicObject1.getString("billnum").startsWith(validateBillNum))
                        .collect(Collectors.toList());
                int size = samePreBillNums.size();
                for (int i = 0; i < size; i++) {
                    DynamicObject dynamicObject = samePreBillNums.get(i);
                    String billnum = dynamicObject.getString("billnum");
                    String newBillNum = "";
                    if (billnum.contains("-")) {
                        newBillNum = billnum.substring(0, billnum.indexOf("-"));
                    } else {
                        newBillNum = billnum;
                    }
                    if (!newBillNum.equals(validateBillNum)) {
                        allSelectedListData.remove(dynamicObject);
                    }
                }
            }
            // A single remaining row whose billstatusname is not "2" blocks the confirm. Every
            // bill in a prefix group must therefore carry that status, including siblings the user
            // did not select.
            long notAuditCount = allSelectedListData.stream()
                    .filter((dynamicObject1) -> dynamicObject1 != null && !"2".equals(dynamicObject1.getString("billstatusname"))).count();
            if (notAuditCount >= 1L) {
                view.showTipNotification(ResManager.loadKDString("已审核的月结账单才允许确认，或者账单编号前缀相同的月结账单必须都为已审核才允许同时被确认。", "CheckingBillConfirmOp_1", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // The dialog body lists every bill number that will be confirmed, one per line,
            // including the added siblings.
            StringBuilder billNums = new StringBuilder();
            for (DynamicObject dynamicObject : allSelectedListData) {
                billNums.append(dynamicObject.get("billnum"));
                billNums.append(" \n");
            }
            String title2 = ResManager.loadKDString("即将确认以下账单：  \n", "CheckingBillList_11", "fi-er-formplugin", new Object[0]);
            // Callback id "ok" is the value confirmCallBack matches before running the operation.
            view.showConfirm(title2, billNums.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("ok"));
            // Cancelled even on success so that the click itself does nothing. Confirming proceeds
            // only through the dialog callback.
            evt.setCancel(true);
        } else if (StringUtils.equals(itemKey, VIEW_INVOICE_DETAILS_BTN)) {
            // Exactly one row is allowed. Zero rows and more than one row each get their own tip.
            if (CollectionUtils.isEmpty(selectedRows)) {
                view.showTipNotification(ResManager.loadKDString("请选择一张账单进行查看。", "CheckingBillList_19", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (CollectionUtils.isNotEmpty(selectedRows) && selectedRows.size() > 1) {
                view.showTipNotification(ResManager.loadKDString("仅支持查看单张账单的开票详情。", "CheckingBillList_12", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_checkingbill", "billnum,server", new QFilter[]{qFilter});
            String server = dynamicObject.getString("server");
            // Only Supplier.CHAILVYIHAO bills pass. For any other server the click is cancelled,
            // so itemClick never opens that bill.
            if (!Supplier.CHAILVYIHAO.name().equals(server)) {
                view.showTipNotification(ResManager.loadKDString("目前仅支持查看差旅壹号服务商的开票详情。", "CheckingBillList_14", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        } else if (StringUtils.equals(itemKey, GET_BILL_INVOICE)) {
            // The size limit is checked before the empty check. Up to 10 rows pass here; 11 or
            // more are rejected at once.
            if (selectedRows.size() > 10) {
                view.showTipNotification(ResManager.loadKDString("不支持同时获取10条以上月结账单的发票信息。", "CheckingBillList_3", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (CollectionUtils.isEmpty(selectedRows)) {
                view.showTipNotification(ResManager.loadKDString("请勾选月结账单后，手动获取账单发票。", "CheckingBillList_1", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("er_checkingbill", "billnum,server", new QFilter[]{qFilter});
            // Collects rows whose server is non-empty and not Supplier.CHAILVYIHAO. Any such row
            // rejects the whole selection, while rows with an empty server pass.
            List<DynamicObject> collect = dynamicObjects.stream()
                    .filter(dynamicObject1 -> StringUtils.isNotEmpty(dynamicObject1.getString("server")) && !Supplier.CHAILVYIHAO.name().equals(dynamicObject1.getString("server")))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(collect)) {
                view.showTipNotification(ResManager.loadKDString("目前仅支持手工获取差旅壹号服务商的月结账单发票，请重新选择。", "CheckingBillList_2", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * 行按钮及菜单响应事件
     *
     * @param evt
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        String key = evt.getItemKey();
        // The toolbar path, which requires exactly one selected row, as opposed to the hyperlink
        // path that uses the focused row.
        if (VIEWDETAIL_BTN.equalsIgnoreCase(key)) {
            showDetailCheckingList(Boolean.FALSE);
        } else if (VIEW_INVOICE_DETAILS_BTN.equals(key)) {
            // Uses the first selected row, relying on beforeItemClick having allowed exactly one,
            // and opens its er_checkingbill form in a new main tab.
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setFormId("er_checkingbill");
            billShowParameter.setPkId(selectedRows.get(0).getPrimaryKeyValue());
            this.getView().showForm(billShowParameter);
        } else if (GET_BILL_INVOICE.equals(key)) {
            IFormView view = this.getView();
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Queries the selected bills again for formid, which decides which invoice group each
            // bill number goes into.
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            DynamicObjectCollection checkingBills = QueryServiceHelper.query("er_checkingbill", "billnum,server,formid", new QFilter[]{qFilter});
            // Rows with an empty bill number are skipped. The rest are grouped by the entity named
            // in formid.
            Map<String, List<DynamicObject>> datas = checkingBills.stream()
                    .filter(dynamicObject -> StringUtils.isNotEmpty(dynamicObject.getString("billnum")))
                    .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("formid")));
            Set<Map.Entry<String, List<DynamicObject>>> entries = datas.entrySet();
            Map<String, Set<String>> formAndBillNumMap = Maps.newHashMapWithExpectedSize(16);
            for (Map.Entry<String, List<DynamicObject>> entry : entries) {
                String formid = entry.getKey();
                List<DynamicObject> value = entry.getValue();
                // Each bill number is normalised by TripCheckingInvoiceImageInfoUtil.dealBillNum
                // and collected into a set, so duplicates after normalising are sent once.
                Set<String> billNums = value.stream()
                        .map(dynamicObject -> TripCheckingInvoiceImageInfoUtil.dealBillNum(dynamicObject.getString("billnum"))).collect(Collectors.toSet());
                formAndBillNumMap.put(formid, billNums);
            }
            // The request map uses keys "plane", "train" and "all". For example,
            // er_planecheckingbill {P1}, er_traincheckingbill {T1} and another formid {H1} give
            // plane=[P1], train=[T1] and all holding P1, T1 and H1.
            Map<String, List<String>> params = Maps.newHashMapWithExpectedSize(16);
            Set<String> allNums = Sets.newHashSetWithExpectedSize(16);
            formAndBillNumMap.forEach((k, v) -> {
                if ("er_planecheckingbill".equalsIgnoreCase(k)) {
                    params.put("plane", new ArrayList<>(v));
                }
                if ("er_traincheckingbill".equalsIgnoreCase(k)) {
                    params.put("train", new ArrayList<>(v));
                }
                // Every formid group feeds "all", including formids that have no key of their own.
                allNums.addAll(v);
            });
            params.put("all", new ArrayList<>(allNums));
            // The success tip appears only when the sync returns normally. Any exception from the
            // service becomes one generic error that points to the integration log.
            try {
                ITripService tTripService = TripServiceFactory.getTripService("TTripService");
                tTripService.syncCheckingImageInfoFromTrip(params);
                view.showSuccessNotification(ResManager.loadKDString("已获取所选账单的发票信息。", "CheckingBillList_20", "fi-er-formplugin", new Object[0]));
            } catch (Exception e) {
                view.showErrorNotification(ResManager.loadKDString("操作失败，请查看商旅集成日志。", "CheckingBillList_21", "fi-er-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 继续确认的点击事件
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Acts only on the dialog opened with callback id "ok" and only when the result is Yes.
        // The dialog's other result leaves the bills untouched.
        if (StringUtils.equals("ok", messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            // Runs the confirmchecking operation on the list view. The selection checked in
            // beforeItemClick is not passed along here.
            this.getView().invokeOperation("confirmchecking", operateOption);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Handles the close of the er_getcheckingbill popup opened after the get-checking-bill
        // operation. A null or empty return map means nothing is reported.
        if ("er_getcheckingbill".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            if (returnData == null || returnData.size() == 0) {
                return;
            }
            Boolean isSuccess = (Boolean) returnData.get("isSuccess");
            // A true isSuccess shows a success tip. Otherwise the popup's "detail" text is shown
            // as the error message.
            if (isSuccess) {
                this.getView().showSuccessNotification(ResManager.loadKDString("账单获取成功。", "CheckingBillList_16", "fi-er-formplugin", new Object[0]));
            } else {
                String detail = (String) returnData.get("detail");
                getView().showErrorNotification(detail);
            }
        }
    }


    /**
     * Opens the settlement detail list of one bill. With isRowClick true it uses the focused row;
     * otherwise it needs exactly one selected row and shows a tip for zero or many.
     */
    private void showDetailCheckingList(Boolean isRowClick) {
        IFormView view = this.getView();
        BillList billList = getControl(BILLLISTAP);
        Long checkingBillId = null;
        if (!isRowClick) {
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.size() == 0) {
                view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CheckingBillList_17", "fi-er-formplugin", new Object[0]));
                return;
            } else if (selectedRows.size() > 1) {
                view.showTipNotification(ResManager.loadKDString("不支持批量查看。", "CheckingBillList_18", "fi-er-formplugin", new Object[0]));
                return;
            }
            // The primary key is cast to Long, which the id filter below and the focus-row path
            // also assume.
            checkingBillId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        } else {
            checkingBillId = (Long) billList.getFocusRowPkId();
        }
        // Loads the bill's detail entity (formid), server, period and number to pass them to the
        // detail list.
        DynamicObject checkingBill = QueryServiceHelper.queryOne("er_checkingbill", "formid,server,periodstartdate,periodenddate,billnum",
                new QFilter[]{new QFilter("id", "in", checkingBillId)});
        String formId = checkingBill.getString("formid");
        // A null or blank formid means there is no detail entity to list, so a tip is shown
        // instead.
        if (formId != null && !formId.trim().isEmpty()) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Opens a generic bos_list showing the bill's formid entity. The custom parameters
            // below carry the server, period dates and bill number for that list to use.
            listShowParameter.setFormId("bos_list");
            listShowParameter.setBillFormId(formId);
            listShowParameter.setCustomParam("server", checkingBill.getString("server"));
            listShowParameter.setCustomParam("startdate", checkingBill.getDate("periodstartdate"));
            listShowParameter.setCustomParam("enddate", checkingBill.getDate("periodenddate"));
            listShowParameter.setCustomParam("checkingbillnum", checkingBill.getString("billnum"));
            // 查看月结账单标识
            listShowParameter.setCustomParam("isViewCheckingbill", true);
            view.showForm(listShowParameter);
        } else {
            view.showTipNotification(ResManager.loadKDString("单据类型未确认，请检查数据。", "CheckingBillList_23", "fi-er-formplugin", new Object[0]));
        }
    }

    //月结账单存在结算明细时不能删除，且不支持批量删除
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Non-FormOperate sources get an empty key, so only a FormOperate with key "delete" is
        // checked here.
        String itemKey = args.getSource() instanceof FormOperate ? ((FormOperate) args.getSource()).getOperateKey() : "";
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (StringUtils.equals(itemKey, "delete")) {
            // Only one bill may be deleted at a time.
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量操作。", "CheckingBillList_0", "fi-er-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // With no selection the id filter matches nothing, queryOne returns null, and the tip
            // below cancels the delete.
            QFilter qFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
            DynamicObject idSelectedDate = QueryServiceHelper.queryOne("er_checkingbill", "billnum,formid", new QFilter[]{qFilter});
            if (null == idSelectedDate) {
                this.getView().showTipNotification(ResManager.loadKDString("选择的账单信息不存在。", "CheckingBillList_10", "fi-er-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            String billnum = idSelectedDate.getString("billnum");
            String formid = idSelectedDate.getString("formid");
            // Looks in the bill's own detail entity (formid) for rows whose checkingbillnum equals
            // this bill number. Any such row cancels the delete.
            qFilter = new QFilter("checkingbillnum", "=", billnum);
            DynamicObjectCollection listDate = QueryServiceHelper.query(formid, "id", new QFilter[]{qFilter});
            if (null != listDate && !listDate.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("月结账单存在结算明细，不能删除。", "CheckingBillList_13", "fi-er-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        OperationResult result = eventArgs.getOperationResult();
        // Missing or failed operation results are ignored.
        if (result == null || !result.isSuccess()) {
            return;
        }
        // After the get-checking-bill operation succeeds, opens the er_getcheckingbill popup with
        // callback, passing the settlement org to use.
        if (GETCHECKINGBILL_BTN.equals(eventArgs.getOperateKey())) {
            Map<String, Object> paramMap = new HashMap<>();
            // 表单标识
            paramMap.put("formId", "er_getcheckingbill");
            // 弹窗方式
            paramMap.put("formType", "14");
            paramMap.put("needCallBack", Boolean.TRUE);
            Map<String, Object> customParam = new HashMap();
            // Assumes the plugin runs in a ListView so it can read the list's control filters.
            ListView list = (ListView) getView();
            ControlFilters filters = list.getControlFilters();
            List<Object> settlemains = filters.getFilter("settlemain.id");
            Long settlemainId = null;
            // The first value of the list's settlemain.id filter wins when it is non-blank text,
            // and it is parsed with Long.valueOf.
            if (settlemains != null && settlemains.size() > 0 && StringUtils.isNotBlank(settlemains.get(0).toString())) {
                settlemainId = Long.valueOf(settlemains.get(0).toString());
            }
            if (settlemainId == null) {
                // Falls back to the first org on which the user has query permission for
                // er_checkingbill, under the view's app id or "em" when that id is blank.
                String appNum = StringUtils.isBlank(this.getView().getFormShowParameter().getAppId()) ? "em" : this.getView().getFormShowParameter().getAppId();
                List<Long> orgs = ErPermissionServiceHelper.getOrgListWithQueryPerm(appNum, "er_checkingbill");
                if (orgs != null && orgs.size() > 0) {
                    settlemainId = orgs.get(0);
                }
            }
            // Falls back last to the current request org, so settlemain always gets a value.
            if (settlemainId == null) {
                settlemainId = RequestContext.get().getOrgId();
            }
            customParam.put("settlemain", settlemainId);
            paramMap.put("customParam", customParam);
            // 打开账单获取
            ShowPageUtils.showPage(paramMap, this);

        }
    }

}
