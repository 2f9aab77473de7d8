/*
 * Drives the trip order bill list: it widens and narrows the list filters, opens dialogs from
 * toolbar items and operations, and acts on what those dialogs return. The push-message flow spans
 * two calls. itemClick counts the selected orders that are confirmed or carry feedback, stores the
 * flags existfeedback and returnList in the page cache and shows a confirm box. confirmCallBack
 * reads those flags with the user's answer, removes the orders it skips, and sends messages for
 * the rest. Batch edits come back from the er_batch_modify dialog and are saved to each bill and
 * to its matching rows in related order and checking entities.
 */
package kd.fi.er.formplugin.trip.order;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.message.ErMessageServiceHelper;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.trip.util.BatchEditUtil;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang.StringUtils;

public class OrderBillListForEM extends OrderBillList {
    /**
     * Page cache key, set to "true" when some selected orders carry feedback; with it set, a No or
     * Cancel answer in confirmCallBack skips those orders instead of pushing them again.
     */
    private static String existfeedback = "existfeedback";
    /**
     * Page cache key, set to "true" when a No or Cancel answer should end the push entirely and
     * return to the list.
     */
    private static String returnList = "returnList";
    private static final Log logger;

    static {
        logger = LogFactory.getLog(OrderBillListForEM.class);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The clicks on these toolbar items are handled in itemClick.
        this.addItemClickListeners("pushmessage", "batchedit");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //根据条件过滤
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        // When the list has no main-org filter, the filter is left unchanged.
        if (mainOrgQFilter != null) {
            Object mainOrgValue = mainOrgQFilter.getValue();
            String cp = mainOrgQFilter.getCP();

            //查询 服务中心OR企业费控组织
            mainOrgQFilter.or(new QFilter("company", cp, mainOrgValue)).or(new QFilter("expcommitcomnum", cp, mainOrgValue));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // Restricts the filter columns to rows whose orgpattern is one of the three listed values.
        args.getQFilters().add(new QFilter("orgpattern", "in", new Object[]{1, 2, 5}));
    }

    @Override
    public String getEntity(String entity) {
        // Returns the entity id as given, with no mapping.
        return entity;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only a successful updateticketstatus leads on to the ticket status edit form.
        if ("updateticketstatus".equals(afterDoOperationEventArgs.getOperateKey())) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                IListView listView = (IListView) this.getView();
                // Exactly one row must be selected; zero and more than one each stop with their
                // own message.
                if (listView.getSelectedRows().size() == 0) {
                    this.getView().showMessage(ResManager.loadKDString("请选择一行数据。", "OrderBillListForEM_5", "fi-er-formplugin"));
                    return;
                }

                if (listView.getSelectedRows().size() > 1) {
                    this.getView().showMessage(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "OrderBillListForEM_1", "fi-er-formplugin"));
                    return;
                }
                ListSelectedRow selectedRow = listView.getSelectedRows().get(0);
                QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", selectedRow.getPrimaryKeyValue())};
                // Reads the current ticketstatus of the selected bill so the form can open with
                // it.
                DynamicObject row = QueryServiceHelper.queryOne(listView.getListModel().getEntityId(), "id, ticketstatus", qFilters);
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("er_updata_planebill");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                // The form receives the list's entity id as billtype, plus the bill id and its
                // ticket status.
                Map map = new HashMap(2);
                map.put("billtype", listView.getListModel().getEntityId());
                map.put("billid", row.getLong("id"));
                map.put("ticketstatus", row.getString("ticketstatus"));
                fsp.setCustomParams(map);
                // The action id is the form id, which is how closedCallBack recognises
                // er_updata_planebill when the form closes.
                fsp.setCloseCallBack(new CloseCallBack(this, fsp.getFormId()));
                this.getView().showForm(fsp);

            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("er_updata_planebill".equals(closedCallBackEvent.getActionId())) {
            Object data = closedCallBackEvent.getReturnData();
            // Success requires a map whose "result" parses as true; any other return closes the
            // form with no message and no refresh.
            if (data instanceof Map && ((Map) data).get("result") != null && Boolean.parseBoolean(((Map) data).get("result").toString())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "OrderBillListForEM_2", "fi-er-formplugin"));
                this.getView().invokeOperation("refresh");
            }
        } else if ("er_batch_modify".equals(closedCallBackEvent.getActionId())) {
            // The batch dialog returns key, value, relatedEntityId and entityId for modifyData; a
            // null return means nothing is saved.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                IListView listView = (IListView) this.getView();
                ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                modifyData(selectedRows, returnData);
                this.getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "OrderBillListForEM_2", "fi-er-formplugin"));
                this.getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("pushmessage".equals(itemKey)) {
            IListView listView = (IListView) this.getView();
            int selectedSize = listView.getSelectedRows().size();
            if (selectedSize == 0) {
                this.getView().showMessage(ResManager.loadKDString("请选择一行数据。", "OrderBillListForEM_5", "fi-er-formplugin"));
                return;
            }
            // Primary keys of all selected rows, used to read their confirm and feedback state in
            // a single query.
            List ids = Arrays.stream(listView.getSelectedRows().toArray()).map(e -> ((ListSelectedRow) e).getPrimaryKeyValue()).collect(Collectors.toList());
            QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", ids)};
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(listView.getListModel().getEntityId(), "isconfirm,feedback", qFilters);
            // An order counts as confirmed when isconfirm is true and as having feedback when
            // feedback is not blank; one order can count in both.
            long confirmedSize = dynamicObjects.stream().filter(e -> e.getBoolean("isconfirm")).count();

            long feedbackSize = dynamicObjects.stream().filter(e -> StringUtils.isNotBlank(e.getString("feedback"))).count();

            // Every selected order is already confirmed, so only an OK box is shown, with no
            // callback listener, and nothing is pushed.
            if (selectedSize == confirmedSize) {
                this.getView().showConfirm(ResManager.loadKDString("选择订单均已确认，无需再次确认。请重新选择未确认订单进行推送。", "OrderBillListForEM_01", "fi-er-formplugin"), MessageBoxOptions.OK);
            } else if (confirmedSize == 0) {
                // Nothing is confirmed and every order has feedback: both flags are set, so No
                // returns to the list and Yes pushes all of them again.
                if (feedbackSize == selectedSize) {
                    this.getView().getPageCache().put(returnList, "true");
                    this.getView().getPageCache().put(existfeedback, "true");
                    MessageBoxOptions messageBoxOptions = MessageBoxOptions.YesNo;
                    this.getView().showConfirm(ResManager.loadKDString("选择订单均已反馈，是否重新推送确认消息。", "OrderBillListForEM_02", "fi-er-formplugin"), ResManager.loadKDString("选择“否”将返回列表界面。选择“是”将重新全部推送。", "OrderBillListForEM_03", "fi-er-formplugin"), messageBoxOptions, null, new ConfirmCallBackListener("ok", this));
                } else if (feedbackSize == 0) {
                    this.getView().getPageCache().put(returnList, "true");
                    this.getView().showConfirm(ResManager.loadKDString("确认是否推送通知？", "OrderBillListForEM_04", "fi-er-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ok", this));
                } else {
                    this.getView().getPageCache().put(existfeedback, "true");
                    this.getView().showConfirm(ResManager.loadKDString("已选择的数据中包含已反馈的数据。是否重新推送此部分数据？", "OrderBillListForEM_05", "fi-er-formplugin"), ResManager.loadKDString("否：仅推送未反馈的订单；是：推送全部订单。", "OrderBillListForEM_06", "fi-er-formplugin"), MessageBoxOptions.YesNo, null, new ConfirmCallBackListener("ok", this));
                }
            } else {
                // Some orders are confirmed, so the branch is chosen by counting only the
                // unconfirmed orders and those among them that have feedback.
                long unConfirmedSize = dynamicObjects.stream().filter(e -> !e.getBoolean("isconfirm")).count();
                long unConfirmedAndFeedbackSize = dynamicObjects.stream().filter(e -> !e.getBoolean("isconfirm")).filter(e -> StringUtils.isNotBlank(e.getString("feedback"))).count();
                // Every unconfirmed order has feedback; No returns to the list, and Yes pushes the
                // unconfirmed orders with feedback again.
                if (unConfirmedSize == unConfirmedAndFeedbackSize) {
                    this.getView().getPageCache().put(existfeedback, "true");
                    this.getView().getPageCache().put(returnList, "true");
                    this.getView().showConfirm(ResManager.loadKDString("选择订单均为已确认/已反馈订单。已确认订单无需再次确认，已反馈订单是否需要重新推送确认消息。", "OrderBillListForEM_07", "fi-er-formplugin"), ResManager.loadKDString("选择“否”将返回列表界面。选择“是”将重新推送已反馈订单。", "OrderBillListForEM_08", "fi-er-formplugin"), MessageBoxOptions.YesNo, null, new ConfirmCallBackListener("ok", this));
                } else if (unConfirmedAndFeedbackSize == 0) {
                    this.getView().getPageCache().put(returnList, "true");
                    this.getView().showConfirm(ResManager.loadKDString("选择订单包含已确认订单。已确认订单无需再次确认，剩余订单是否确认推送通知。", "OrderBillListForEM_09", "fi-er-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ok", this));
                } else {
                    this.getView().getPageCache().put(existfeedback, "true");
                    this.getView().showConfirm(ResManager.loadKDString("选择订单包含已确认/已反馈订单。已确认订单无需再次确认，已反馈订单是否需要重新推送确认消息。", "OrderBillListForEM_13", "fi-er-formplugin"), ResManager.loadKDString("否：仅推送未反馈的订单；是：推送全部订单。", "OrderBillListForEM_06", "fi-er-formplugin"), MessageBoxOptions.YesNo, null, new ConfirmCallBackListener("ok", this));

                }
            }
        } else if ("batchedit".equals(itemKey)) {
            IListView listView = (IListView) this.getView();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            int selectedSize = selectedRows.size();
            // An empty selection is ignored without a message, unlike pushmessage.
            if (selectedSize == 0) {
                return;
            }
            // Saving happens later, in closedCallBack, when the dialog returns its data.
            openBatchEditPage();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Reloads the full bills of the current selection, including ordernum, for the result
        // message and the push.
        List ids = Arrays.stream(((ListView) this.getView()).getSelectedRows().toArray()).map(e -> ((ListSelectedRow) e).getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId()));
        // When returnList is set, Cancel or No ends the push; both flags are cleared so the next
        // click starts clean.
        if (Boolean.parseBoolean(this.getView().getPageCache().get(returnList)) && (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel || messageBoxClosedEvent.getResult() == MessageBoxResult.No)) {
            this.getView().getPageCache().remove(existfeedback);
            this.getView().getPageCache().remove(returnList);
            return;
        }
        List<DynamicObject> total = Stream.of(dynamicObjects).collect(Collectors.toList());
        // Confirmed orders are never pushed, whatever the answer.
        List<DynamicObject> confrimList = total.stream().filter(e -> e.getBoolean("isconfirm")).collect(Collectors.toList());
        List<DynamicObject> feedbackList = new ArrayList<>(1);
        // Feedback orders are left out only when existfeedback is set and the answer is No or
        // Cancel; after Yes or OK feedbackList stays empty, so they are pushed again.
        if (Boolean.parseBoolean(this.getView().getPageCache().get(existfeedback))) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.No || messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
                feedbackList = total.stream().filter(e -> StringUtils.isNotBlank(e.getString("feedback"))).collect(Collectors.toList());
                // If every loaded order is confirmed, nothing is left to push, so the method
                // clears the flags and returns with no message.
                if (total.stream().allMatch(e -> e.getBoolean("isconfirm"))) {
                    this.getView().getPageCache().remove(existfeedback);
                    this.getView().getPageCache().remove(returnList);
                    return;
                }
            }
        }
        // Both flags are cleared before the message is built, so stale values cannot steer the
        // next push.
        this.getView().getPageCache().remove(existfeedback);
        this.getView().getPageCache().remove(returnList);
        // What remains in total is the set of orders to push.
        total.removeAll(confrimList);
        total.removeAll(feedbackList);
        // The set counts an order that is both confirmed and carries feedback only once. Example:
        // A is confirmed with feedback, B has feedback, C and D have neither, and the answer is
        // No; total holds C and D, the set holds A and B, and the message reports 2 sent and 2
        // failed.
        Set set = new HashSet(confrimList);
        set.addAll(feedbackList);
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("成功推送消息", "OrderBillListForEM_6", "fi-er-formplugin"));
        sb.append(total.size()).append(ResManager.loadKDString("条，失败", "OrderBillListForEM_7", "fi-er-formplugin")).append(set.size()).append(ResManager.loadKDString("条。", "OrderBillListForEM_8", "fi-er-formplugin"));
        if (feedbackList.size() + confrimList.size() > 0) {
            if (feedbackList.size() > 0) {
                // Lists the ordernum of every skipped feedback order; an order that is also
                // confirmed appears again in the confirmed list.
                sb.append(ResManager.loadKDString("订单：", "OrderBillListForEM_9", "fi-er-formplugin")).append(feedbackList.stream().map(e -> e.getString("ordernum")).collect(Collectors.toList())).append(ResManager.loadKDString("已反馈", "OrderBillListForEM_10", "fi-er-formplugin"));
            }
            if (confrimList.size() > 0) {
                if (feedbackList.size() > 0) {
                    sb.append("，");
                }
                sb.append(ResManager.loadKDString("订单：", "OrderBillListForEM_9", "fi-er-formplugin")).append(confrimList.stream().map(e -> e.getString("ordernum")).collect(Collectors.toList())).append(ResManager.loadKDString("已确认", "OrderBillListForEM_11", "fi-er-formplugin"));
            }
            if (confrimList.size() > 0 || feedbackList.size() > 0) {
                sb.append("。");
            }
        }
        if (total.size() > 0) {
            // Sends the confirmation message only for the remaining orders, under the list's bill
            // form id.
            ErMessageServiceHelper.sendTripOrderConfrimMessage(total.toArray(new DynamicObject[0]), ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId(), false, true);
            this.getView().showSuccessNotification(sb.toString());
        } else {
            // When no order remains, the result is logged and shown as a tip instead of a success
            // notice.
            OrderBillListForEM.logger.info("商旅集成, 没有需要发送消息的订单");
            this.getView().showTipNotification(sb.toString());
        }
    }

    private void openBatchEditPage() {
        // The entity id comes from the list's bill form id and is passed to the dialog, which
        // returns it as entityId for modifyData.
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        String entityId = param.getBillFormId();
        Map<String, Object> customParamMap = new HashMap<>(16);
        customParamMap.put("entityId", entityId);
        FormModel formModel = new FormModel("er_batch_modify", ResManager.loadKDString("批量操作", "TravelExpenseBillPlugin_2", "fi-er-formplugin"), "1", true, customParamMap);
        formModel.setShowType(ShowType.Modal);
        // closedCallBack looks for the action id er_batch_modify to receive the dialog's returned
        // map.
        ShowPageUtils.showPage(formModel, this);
    }

    /***
     * 检查字段是否存在
     */
    private boolean checkPropIsExist(String prop, String entityId) {
        // Reports whether the entity's metadata has a property with this name; modifyData uses
        // this to decide which related entities get the edit.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        DynamicProperty property = mainEntityType.getProperty(prop);
        if (property == null) {
            return false;
        }
        return true;
    }

    private void modifyData(ListSelectedRowCollection selectedRows, Map<String, Object> returnData) {
        Object modifyProp = returnData.get("key");
        Object modifyValue = returnData.get("value");
        // Requires key, value, relatedEntityId and entityId in returnData; toString on a missing
        // key or value throws.
        String relatedEntityId = returnData.get("relatedEntityId").toString();
        // Each property check runs once, before the loop, and holds for every selected row.
        boolean allOrderFlag = checkPropIsExist(modifyProp.toString(), "er_allorderbill");
        boolean allCheckingFlag = checkPropIsExist(modifyProp.toString(), "er_allcheckingbill");
        boolean checkingBillFlag = checkPropIsExist(modifyProp.toString(), relatedEntityId);
        for (ListSelectedRow selectedRow : selectedRows) {
            // Each bill is loaded and saved on its own, so if a later row fails, the rows before
            // it stay saved.
            DynamicObject billRow = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), returnData.get("entityId").toString());
            // Edit information is recorded before the null check, so it also runs for a bill that
            // fails to load.
            BatchEditUtil.getOpAppLogInfo(returnData, modifyProp, modifyValue, billRow, this.getView());
            if (billRow != null) {
                billRow.set(modifyProp.toString(), modifyValue);
                SaveServiceHelper.save(new DynamicObject[]{billRow});
                if (allOrderFlag) {
                    // The matching all-order record is found where orderid equals the bill's
                    // primary key as a string, loading only id and the edited property.
                    DynamicObject allOrder = BusinessDataServiceHelper.loadSingle("er_allorderbill",
                        "id," + modifyProp.toString(),
                        new QFilter[]{new QFilter("orderid","=",billRow.getPkValue().toString())});
                    updateOtherTableData(modifyProp, modifyValue, allOrder);
                }
                // The checking entities change only when the property exists there and
                // BatchEditUtil.checkIsModify accepts the related entity, property and value;
                // their records are matched by billno equal to the bill's ordernum.
                if (allCheckingFlag && BatchEditUtil.checkIsModify(relatedEntityId, modifyProp.toString(), modifyValue.toString())) {
                    DynamicObject allChecking = BusinessDataServiceHelper.loadSingle("er_allcheckingbill",
                        "id,batchno,"+modifyProp.toString(),
                        new QFilter[]{new QFilter("billno", "=", billRow.get("ordernum"))});
                    updateOtherTableData(modifyProp, modifyValue, allChecking);
                }
                if (checkingBillFlag && BatchEditUtil.checkIsModify(relatedEntityId, modifyProp.toString(), modifyValue.toString())) {
                    DynamicObject load = BusinessDataServiceHelper.loadSingle(relatedEntityId,
                        "id," + modifyProp.toString(),
                        new QFilter[]{new QFilter("billno", "=", billRow.get("ordernum"))});
                    updateOtherTableData(modifyProp, modifyValue, load);
                }
            }
        }
    }

    private void updateOtherTableData(Object modifyProp, Object modifyValue, DynamicObject dynamicObject) {
        // A null record means no matching row exists in that entity, so the edit is skipped for
        // it.
        if (dynamicObject == null) {
            return;
        }
        dynamicObject.set(modifyProp.toString(), modifyValue);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    @Override
    public void packageData(PackageDataEvent e) {
        try {
            DynamicObject datum = e.getRowData();
            // totalamount is read on every call, but only the totalamount column has its display
            // changed.
            Object totalamount = datum.get("totalamount");
            if (totalamount != null) {
                String colKey = e.getColKey();
                // The amount is parsed from its string form; a value that is not a number throws
                // and is caught below.
                BigDecimal bigDecimal = new BigDecimal(totalamount.toString());
                if ("totalamount".equalsIgnoreCase(colKey)) {
                    // 等于初始化金额，显示为-
                    if (bigDecimal.compareTo(ConvertUtil.getOrderAmountInit()) == 0) {
                        e.setFormatValue("-");
                    }
                }
            }
        } catch (Exception ex) {
            // Any error is logged and the cell keeps its default display, so one bad row does not
            // break the list.
            OrderBillListForEM.logger.error("packageData error", ex);
        }
    }

    @Override
    protected boolean getHasRight() {
        // Overrides the base class permission result with false for this list.
        return false;
    }
}
