/*
 * List plugin for the business-travel invoice-order list (entity er_invoiceorderbill), attached to
 * the list control "billlistap". beforeDoOperation checks the selection for the get-invoice
 * operation and opens the itinerary query page for "viewitinerary". afterDoOperation runs only
 * after a platform operation succeeds, and hands off to one of three actions: pushing invoice
 * requests grouped by server, opening a DiDi invoice download URL, or fetching invoice details per
 * batch number. Each action reads the current list selection, re-queries the rows by primary key,
 * and reports its outcome through view notifications instead of throwing.
 */
package kd.fi.er.formplugin.trip.payinvoice;

import com.alibaba.fastjson.JSON;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.invoice.Serviceitem;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.ExternalConstants;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;

/***
 * 商旅集成开票记录
 */
public class InvoiceOrderBillList extends AbstractListPlugin implements IConfirmCallBack {
    /**
     * Key of the list control that every selection is read from. Several methods pass the literal
     * "billlistap" instead of this constant, so a rename has to change both.
     */
    private static final String BILLLISTAP = "billlistap";
    /**
     * Operation keys matched in afterDoOperation. GET_INVOICE is also checked in
     * beforeDoOperation, so a failed check there stops the follow-up fetch.
     */
    public static final String SEND_BTN = "sendbtn";
    public static final String INVOICE_DOWNLOAD = "invoicedownload";
    public static final String GET_INVOICE = "getinvoice";

    private static final Log logger = LogFactory.getLog(InvoiceOrderBillList.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The key is read from the FormOperate that raised the event. A switch on a null String
        // throws NullPointerException, so the key must be present.
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        IFormView view = getView();
        switch (operateKey) {
            case GET_INVOICE:  //获取发票校验
                // Get-invoice check: an empty selection cancels the operation. Each selected row
                // is then re-queried, and the first row that fails a check cancels the whole
                // operation, so getinvoice never runs on a mixed selection.
                BillList billList = (BillList) (getControl("billlistap"));
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                if (selectedRows.size() <= 0) {
                    view.showTipNotification(ResManager.loadKDString("请选择数据。", "InvoiceOrderBillList_14", "fi-er-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                String entityNum = billList.getEntityType().getName();
                for (ListSelectedRow selectedRow : selectedRows) {
                    Object primaryKey = selectedRow.getPrimaryKeyValue();
                    QFilter[] qFilters = {new QFilter("id", QCP.equals, primaryKey)};
                    DynamicObject entryEntityObject = QueryServiceHelper.queryOne(entityNum, "id,server,invoicecode,invoicestatus,batchno", qFilters);
                    // The stored server value is trimmed before it is compared with the Supplier
                    // value, so padding in the column does not cause a rejection.
                    String server = entryEntityObject.getString("server").trim();
                    if (!Supplier.CHAILVYIHAO.getValue().equals(server)) {
                        view.showTipNotification(ResManager.loadKDString("仅支持差旅壹号发票获取。", "InvoiceOrderBillList_15", "fi-er-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    // Only a null batch number is rejected here. An empty string passes and
                    // reaches the split in getinvoice.
                    if (null == entryEntityObject.getString("batchno")) {
                        view.showTipNotification(ResManager.loadKDString("批次号码不能为空。", "InvoiceOrderBillList_18", "fi-er-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                break;
            // The itinerary view is opened entirely before the operation runs, and the operation
            // itself is not cancelled.
            case "viewitinerary": //商旅-查看行程单
                BillList billlistap = getControl(BILLLISTAP);
                ListSelectedRowCollection rows = billlistap.getSelectedRows();
                viewItinerarys(rows);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operateKey = evt.getOperateKey();
        IOperationResult result = evt.getOperationResult();
        // Follow-up work runs only when the platform operation reported success. Other operation
        // keys do nothing here.
        if (SEND_BTN.equals(operateKey) && result.isSuccess()) {
            DynamicObject[] invoiceOrders = getInvoiceData();
            // getInvoiceData returns null after showing its own tip when nothing is selected. In
            // that case no push happens, but the list is still refreshed.
            if (invoiceOrders != null) {
                pushInvoice(invoiceOrders);
            }
            BillList billList = (BillList) getView().getControl(BILLLISTAP);
            billList.refresh();
        } else if (INVOICE_DOWNLOAD.equals(operateKey) && result.isSuccess()) {
            invoiceDownload();
        } else if (GET_INVOICE.equals(operateKey) && result.isSuccess()) {
            getinvoice();
        }
    }

    private void getinvoice() {
        BillList billList = (BillList) (getControl("billlistap"));
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        String entityNum = billList.getEntityType().getName();
        // Collects the error text returned for each row. An empty buffer after the loop means
        // every call returned the success marker.
        StringBuffer msg = new StringBuffer();
        for (ListSelectedRow selectedRow : selectedRows) {
            Object primaryKey = selectedRow.getPrimaryKeyValue();
            // Unlike the earlier check, this filter also requires the server column to equal the
            // enum name of CHAILVYIHAO, not its getValue().
            QFilter[] qFilters = {new QFilter("id", QCP.equals, primaryKey).and(new QFilter("server", QCP.equals, Supplier.CHAILVYIHAO.name()))};
            DynamicObject entryEntityObject = QueryServiceHelper.queryOne(entityNum, "id,server,invoicecode,invoicestatus,batchno", qFilters);
            String server = entryEntityObject.getString("server");
            // 根据服务商配置取服务类名称
            String tripServiceName = (String) TripCommonUtil.getStandtripname().get(server);
            // The server code is mapped to a service name through TripCommonUtil, and the factory
            // resolves that name to the ITripService implementation that makes the remote call.
            ITripService tripService = TripServiceFactory.getTripService(tripServiceName);
            Map<String, List<Object>> params = new HashMap<>(1);
            List<Object> batchnos = new ArrayList<>(1);
            // Only the part before the first "-" is sent. For example, "B100-2" sends "B100", and
            // a value without a dash is sent whole.
            batchnos.add(entryEntityObject.getString("batchno").split("-")[0]);
            params.put("batchnos", batchnos);
            logger.info("发票获取请求参数：{}", JSON.toJSONString(params));
            String invoiceDetail = tripService.getInvoiceDetail(params);
            logger.info("发票获取返回信息：{}", invoiceDetail);
            // Any response other than the literal "200" is treated as error text and appended with
            // no separator between rows.
            if (!"200".equals(invoiceDetail)) {
                msg.append(invoiceDetail);
            }
        }
        if (msg.toString().isEmpty()) {
            this.getView().showMessage(ResManager.loadKDString("获取发票成功。", "InvoiceOrderBillList_17", "fi-er-formplugin", new Object[0]));
        } else {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("获取发票存在失败：%s", "InvoiceOrderBillList_21", "fi-er-formplugin", new Object[0]), msg));
        }

    }

    private void invoiceDownload() {
        BillList billList = (BillList) (getControl("billlistap"));
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        IFormView view = getView();
        // Exactly one selected row is required, because the download opens a single URL.
        if (selectedRows.size() > 1 || selectedRows.size() <= 0) {
            view.showTipNotification(ResManager.loadKDString("请选择一条开票申请单进行发票下载。", "InvoiceOrderBillList_11", "fi-er-formplugin", new Object[0]));
            return;
        }
        Object primaryKey = selectedRows.get(0).getPrimaryKeyValue();
        String entityNum = billList.getEntityType().getName();
        QFilter[] qFilters = {new QFilter("id", QCP.equals, primaryKey)};
        DynamicObject entryEntityObject = QueryServiceHelper.queryOne(entityNum, "id,server,invoicecode,invoicestatus", qFilters);
        String server = entryEntityObject.getString("server");
        if (!Supplier.DIDI.getValue().equals(server)) {
            view.showTipNotification(ResManager.loadKDString("目前仅支持服务商为滴滴的开票申请单进行发票下载。", "InvoiceOrderBillList_12", "fi-er-formplugin", new Object[0]));
            return;
        }
        String invoiceId = entryEntityObject.getString("invoicecode");//开票代码
        String invoiceStatus = entryEntityObject.getString("invoicestatus");
        // The download proceeds only when the status is "3" and an invoice code is present.
        // Otherwise the user gets a tip and no request is built.
        if ("3".equals(invoiceStatus) && !StringUtils.isEmpty(invoiceId)) {
            invoiceDownload(invoiceId);
        } else {
            view.showTipNotification(ResManager.loadKDString("当前开票申请单尚未成功开票，无法下载发票。", "InvoiceOrderBillList_13", "fi-er-formplugin", new Object[0]));
        }
    }

    private void invoiceDownload(String invoiceId) {

        //组装入参
        Map<String, Object> getParam = new HashMap<>();
        getParam.put("invoice_id", invoiceId);
        // The log parameter carries the request trace id, the DiDi supplier value and an action
        // name. The request URL is recorded on it after the common parameters are added.
        TripSyncLogParam tripSyncLogParam = new TripSyncLogParam(RequestContext.getOrCreate().getTraceId(), Supplier.DIDI.getValue(), "invoiceReceiveInvoke");
        //入参添加token等公共参数
        DiDiServiceUtil.buildRequestParams(getParam, tripSyncLogParam);

        String url = (String) ExternalConstants.DIDIURLMAP.get("invoiceDownLoadKey");
        tripSyncLogParam.setRequesturl(url);

        //组装http请求uri
        String uri = getExternalURI(url, getParam);
        // The download happens in the client by opening the GET URL. getExternalURI returns null
        // if the URL could not be built, and that failure is only logged.
        getView().openUrl(uri);
    }

    private String getExternalURI(String url, Map<String, Object> getParam) {
        String uri = null;
        try {
            URIBuilder uriBuilder = new URIBuilder(url);
            if (getParam != null) {
                for (Map.Entry<String, Object> entry : getParam.entrySet()) {
                    // URIBuilder.setParameter replaces any existing query parameter with the same
                    // name, so a parameter already in the configured URL is overridden by the map
                    // value.
                    uriBuilder.setParameter(entry.getKey(), entry.getValue().toString());
                }
            }
            // HttpGet is used only to turn the built URI into a string. No request is sent from
            // here.
            HttpGet httpGet = new HttpGet(uriBuilder.build());
            uri = httpGet.getURI().toString();
        } catch (URISyntaxException e) {
            logger.error("商旅集成,组装请求URI异常：" + e);
        }
        return uri;
    }

    private DynamicObject[] getInvoiceData() {
        BillList billList = (BillList) (getControl("billlistap"));
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        IFormView view = getView();
        // With no selection, a tip is shown and null is returned, which afterDoOperation uses to
        // skip the push.
        if (selectedRows.size() == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InvoiceOrderBillList_0", "fi-er-formplugin", new Object[0]));
            return null;
        }
        Object[] invoiceOrderBillIds = selectedRows.getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", QCP.in, invoiceOrderBillIds);
        // Only selected rows whose invoicestatus is one of the listed codes are loaded. Other rows
        // are dropped silently here and counted later by filterInvoice.
        QFilter statusFilter = new QFilter("invoicestatus", QCP.in, new Object[]{"1", "5", "6", "7"});
        List<Object> invoiceOrderIdlist = QueryServiceHelper.queryPrimaryKeys("er_invoiceorderbill", new QFilter[]{qFilter, statusFilter}, null, -1);
        // Full business objects are loaded, not query rows, so the trip service receives complete
        // DynamicObjects.
        return BusinessDataServiceHelper.load(invoiceOrderIdlist.toArray(),
                EntityMetadataCache.getDataEntityType("er_invoiceorderbill"));
    }

    private void pushInvoice(DynamicObject[] invoiceOrders) {
        // Orders are grouped by the untrimmed server string. Each group's key is trimmed only when
        // it is compared and looked up.
        final Map<String, List<DynamicObject>> serverGroup = Stream.of(invoiceOrders)
                .collect(Collectors.groupingBy(d -> d.getString("server")));
        try {
            for (Map.Entry<String, List<DynamicObject>> entry : serverGroup.entrySet()) {
                String server = entry.getKey().trim();
                // A CHAILVYIHAO group returns from the whole method. Groups that come later in
                // HashMap iteration order (which is unspecified) are not sent, and no summary is
                // shown.
                if (StringUtils.equalsIgnoreCase(server, Supplier.CHAILVYIHAO.name())) {
                    getView().showTipNotification(ResManager.loadKDString("差旅壹号无需推送开票。", "InvoiceOrderBillList_1", "fi-er-formplugin", new Object[0]));
                    return;
                } else if (StringUtils.equalsIgnoreCase(server, Supplier.DIDI.name())) {
                    // A DiDi push needs the current user's email address. A missing user id or
                    // empty email ends the whole method before this group is sent.
                    String userId = RequestContext.getOrCreate().getUserId();
                    String email = null;
                    if (!StringUtils.isEmpty(userId)) {
                        DynamicObject user = CommonServiceHelper.getUser(Long.valueOf(userId));
                        email = user.getString("email");
                    }
                    if (StringUtils.isEmpty(email)) {
                        getView().showTipNotification(ResManager.loadKDString("请维护当前用户的邮箱地址，以接收开票信息。", "InvoiceOrderBillList_10", "fi-er-formplugin", new Object[0]));
                        return;
                    }
                }
                List<DynamicObject> tmpInvoiceOrders = entry.getValue();
                // Servers other than the two checked above go straight to their resolved service
                // with the whole group in one call.
                String tripServiceName = (String) TripCommonUtil.getStandtripname().get(server);
                ITripService iTripService = TripServiceFactory.getTripService(tripServiceName);
                logger.info("可开票数量：{}", tmpInvoiceOrders.size());
                iTripService.sendInvoiceRequest(tmpInvoiceOrders.toArray(new DynamicObject[tmpInvoiceOrders.size()]));
            }
            // The summary is built only after every group has been sent, by comparing the
            // selection with the orders that were loaded.
            String msg = filterInvoice(invoiceOrders);
            if ("".equals(msg)) {
                getView().showSuccessNotification(ResManager.loadKDString("推送成功", "InvoiceOrderBillList_2", "fi-er-formplugin", new Object[0]));
            } else {
                getView().showTipNotification(msg);
            }
            logger.info("商旅集成,sendinvoice end");
        } catch (Exception e) {
            logger.info("商旅集成,推送开票失败原因:" + e.getMessage(), e);
            getView().showErrorNotification(String.format(ResManager.loadKDString("推送失败:%s", "InvoiceOrderBillList_3", "fi-er-formplugin", new Object[0]), e.getMessage()));
        }
    }


    private String filterInvoice(DynamicObject[] invoiceOrders) {
        BillList billList = (BillList) (getControl("billlistap"));
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] invoiceOrderBillIds = selectedRows.getPrimaryKeyValues();
        // If every selected row was loaded, the message is empty and success is shown. Otherwise,
        // selected rows still in the listed statuses are counted as failures. For example, with 5
        // selected and 3 loaded, 1 row still in those statuses gives "succeeded 4, failed 1"
        // followed by that row's billno.
        if (invoiceOrderBillIds != null && invoiceOrderBillIds.length != invoiceOrders.length) {
            QFilter qFilter = new QFilter("id", QCP.in, invoiceOrderBillIds)
                    .and("invoicestatus", QCP.in, new Object[]{"1", "5", "6", "7"});
            DynamicObjectCollection errorInvoices = QueryServiceHelper.query("er_invoiceorderbill", "id, billno", new QFilter[] {qFilter});
            String msg = String.format(ResManager.loadKDString("推送成功%1$s条，推送失败%2$s条；", "InvoiceOrderBillList_16", "fi-er-formplugin", new Object[0]),
                    invoiceOrderBillIds.length - errorInvoices.size(), errorInvoices.size());
            StringBuilder msgSb = new StringBuilder(msg);
            for (DynamicObject errorInvoice : errorInvoices) {
                msgSb.append(errorInvoice.getString("billno"));
                msgSb.append("；");
            }
            return msgSb.toString();
        }
        return "";
    }

    /**
     * Delegates only; no item-click handling is added here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * 查看行程单
     */
    private void viewItinerarys(ListSelectedRowCollection selectedRows) {
        // More than one selected row is rejected first, then an empty selection. The primary key
        // is cast to Long below, so the entity's id must be a Long.
        if (selectedRows.getBillListSelectedRowCollection().size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择单条数据查询。", "InvoiceOrderBillList_5", "fi-er-formplugin", new Object[0]));
            return;
        }
        if (selectedRows == null || selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "InvoiceOrderBillList_6", "fi-er-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> paraMap = new HashMap<>();
        ListSelectedRow selectedRow = selectedRows.get(0);
        Long invoiceId = (Long) selectedRow.getPrimaryKeyValue();
        //invoiceorderbill -> serviceitem 服务类型
        //服务类型是机票，传递invoiceorderbill -> expcommitcomnum 提交单据id的值
        QFilter[] qFilters = {new QFilter("id", QCP.equals, invoiceId)};
        DynamicObject invoiceorderbill = QueryServiceHelper.queryOne("er_invoiceorderbill", "billno,expcommitcomnum,serviceitem", qFilters);
        // If the invoice order is not found, billno and the submitted-document id are left out of
        // the parameters, but the relation lookup still runs.
        if (invoiceorderbill != null) {
            String serviceitem = invoiceorderbill.getString("serviceitem");
            // Only orders whose service item equals the name of Serviceitem.ITINERARY can show an
            // itinerary.
            if (!Serviceitem.ITINERARY.getName().equals(serviceitem)) {
                getView().showTipNotification(ResManager.loadKDString("所选记录服务项目应为机票行程单。", "InvoiceOrderBillList_7", "fi-er-formplugin", new Object[0]));
                return;
            }
            Long expcommitcomnumId = invoiceorderbill.getLong("expcommitcomnum");
            paraMap.put("expcommitcomnumId", expcommitcomnumId);
            String billno = invoiceorderbill.getString("billno");
            paraMap.put("billno", billno);
        }

        //通过关联关系获得 所需报销单id、行程单号
        //通过发票id关联-> er_invoicesettle_rel-> settleid -> 申请、报销单id; settlement(报销订单id)
        DynamicObjectCollection invoiceRelDyns = QueryServiceHelper.query("er_invoicesettle_rel", "id, serviceitem, systemtaxrate, totalamount, taxamount, settleid, settleformid",
                new QFilter[]{new QFilter("invoiceid", QCP.equals, invoiceId)});
        if (invoiceRelDyns != null && invoiceRelDyns.size() > 0) {
            // Settlement ids are de-duplicated into a set. The settlement entity to query is taken
            // from the first relation row's settleformid and used for all ids.
            Set<Long> settleIds = invoiceRelDyns.stream().map(v -> v.getLong("settleid")).collect(Collectors.toSet());
            String settleformId = invoiceRelDyns.get(0).getString("settleformid");
            DynamicObjectCollection settleDyns = QueryServiceHelper.query(settleformId, "id, ordernum,ticketnum,settlemain", new QFilter[] { new QFilter("id", QCP.in, settleIds) });
            //申请、报销行程单号如果是填空，说明没得行程单
            List<String> itinerarynumList = settleDyns.stream().map(v -> v.getString("ticketnum")).collect(Collectors.toList());
            paraMap.put("itinerarynumSet", itinerarynumList);

            // The view is stopped only when exactly one ticket number comes back and it is empty.
            // Several rows with some empty ticket numbers still open the page.
            if (itinerarynumList.size() == 1 && itinerarynumList.contains("")) {
                getView().showTipNotification(ResManager.loadKDString("所选记录没有行程单。", "InvoiceOrderBillList_8", "fi-er-formplugin", new Object[0]));
                return;
            }
        }

        // The flag and the collected parameters go to er_invoiceinfo_query as custom parameters.
        // That page opens in a new main tab, even when no relation rows were found.
        paraMap.put("isItinerar", true);
        FormModel formModel = new FormModel("er_invoiceinfo_query", ResManager.loadKDString("发票查询", "InvoiceOrderBillList_9", "fi-er-formplugin", new Object[0]), "3", true);
        formModel.setShowType(ShowType.MainNewTabPage);
        formModel.setCustomParam(paraMap);
        ShowPageUtils.showPage(formModel, this);

    }

}
