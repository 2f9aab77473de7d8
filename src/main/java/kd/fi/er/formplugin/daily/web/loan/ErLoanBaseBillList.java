/*
 * Runs after the stop-payment ("stopreim") and change-invoice ("changeinvoice") operations on a
 * bill list, and guards the unaudit toolbar item. For each of the two operations, the handler
 * first requires exactly one distinct bill. It then checks that bill's status, its fields and its
 * downstream documents, and returns with a tip notification on the first check that fails. When
 * every check passes and the operation result succeeded, it opens the bill in edit mode in a new
 * main tab, with a custom flag. Closing that tab comes back through closedCallBack, which
 * refreshes the list. Before an unaudit click, every selected row is queried, and the click is
 * cancelled if any row has isstopreim set.
 */
package kd.fi.er.formplugin.daily.web.loan;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.model.EntityInfo;

import org.apache.commons.lang3.StringUtils;

public class ErLoanBaseBillList extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This listener is what makes beforeItemClick fire for the unaudit toolbar item; without
        // it the stopped-bill guard there never runs.
        addItemClickListeners("_toolbar_", "bar_unaudit");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Only the two keys below get extra handling; any other operation just gets the base
        // behaviour.
        String opKey = e.getOperateKey();
        switch (opKey) {
            case "stopreim":
                doStopReim(e);
                break;
            case "changeinvoice":
                String entityId = ((ListView) this.getView()).getEntityTypeId();
                // The entity type of the list decides this: only public and daily reimburse bills
                // go on to the checks, and any other list shows the tip without opening a form.
                if (ErEntityTypeUtils.isPublicReimburseBill(entityId) || ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
                    doChangeInvoice(e);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("换发票仅支持费用报销单及对公报销单。", "", "fi-er-formplugin"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取需校验在途状态的下游单据信息：代发单、付款单
     */
    private static List<EntityInfo> getLoanEntityInfos(ListSelectedRow row) {
        // 代发单信息
        EntityInfo agent = new EntityInfo.Builder().statusName("A", "B", "C", "E")
                .entityName("cas_agentpaybill")
                .entryName("entry")
                .sourceName("sourcebillid").build();
        // 付款单
        EntityInfo pay = new EntityInfo.Builder().statusName("A", "B", "C", "E", "J")
                .entityName("cas_paybill")
                .entryName("entry")
                .sourceName("e_sourcebillid").build();
        // doStopReim passes these two descriptors to ErCommonUtils.isHasOnWayDownBill. Each one
        // names a downstream entity, its entry, the field that holds the source bill id, and the
        // status codes to test against.
        List<EntityInfo> res = new ArrayList<>(2);
        res.add(agent);
        res.add(pay);
        return res;
    }

    /**
     * 执行止付业务
     */
    private void doStopReim(AfterDoOperationEventArgs e) {
        ListView view = (ListView) this.getView();
        // 执行停止报销
        OperationResult opResult = e.getOperationResult();
        ListSelectedRowCollection rows = getSelectedRows();
        // Keys are deduplicated, so two selected rows of the same bill (101, 101) collapse to
        // {101} and pass. Rows of two bills (101, 102) give a size of 2 and are rejected. The cast
        // assumes Long primary keys.
        Set<Long> selectbillIds = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).map(v -> (Long) v).collect(Collectors.toSet());
        if (selectbillIds.size() > 1) {
            view.showTipNotification(ResManager.loadKDString("\"止付\"不支持批量操作。", "ErLoanBaseBillList_2", "fi-er-formplugin"));
            return;
        }
        // Checks run in this order: status; then the reimburse-only checks; then the loan/prepay
        // withholding check; then in-transit agent and pay bills for every type. The first failure
        // returns, so the form below is not opened.
        for (ListSelectedRow row : rows) {
            String status = row.getBillStatus();
            // Only status codes F and E pass this check; any other code shows the tip and stops.
            if (!(status.equals("F") || status.equals("E"))) {
                view.showTipNotification(ResManager.loadKDString("只有“审核通过”或“等待付款”的单据才可止付。", "ErLoanBaseBillList_0", "fi-er-formplugin"));
                return;
            }
            // 报销单：校验费用分摊、下游单据及在途申请付款单
            if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityTypeId()) || ErEntityTypeUtils.isDailyReimburseBill(view.getEntityTypeId())) {
                // 存在费用分摊的单据不支持止付
                DynamicObject selectedDy = getSelectReimburseBill((Long) row.getPrimaryKeyValue());
                // A null query result (no row for this id) skips the expense-sharing rule instead
                // of blocking.
                if (selectedDy != null && selectedDy.getBoolean("isbeforeshare")) {
                    view.showTipNotification(ResManager.loadKDString("存在费用分摊的单据不支持止付。", "ErLoanBaseBillList_6", "fi-er-formplugin"));
                    return;
                }
                // The map is keyed by downstream entity number. The mere presence of any of the
                // three keys blocks, whatever ids it holds.
                Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(view.getEntityTypeId(),
                        new Long[]{(Long) row.getPrimaryKeyValue()});
                if (targetBills.containsKey("er_expensesharebill") || targetBills.containsKey("ap_finapbill")
                        || targetBills.containsKey("er_withholdingbill")) {
                    view.showTipNotification(ResManager.loadKDString("当前单据存在下游\"费用分摊单\"或\"财务应付单\"或\"费用预提单\"，不允许止付。", "ErLoanBaseBillList_5", "fi-er-formplugin"));
                    return;
                }
                // 判断是否存在在途的申请付款单
                EntityInfo applypay = new EntityInfo.Builder().statusName("A", "B", "C", "D", "E", "F")
                        .entityName("er_applypaybill").entryName("accountentry")
                        .sourceName("recsrcbillid").build();
                List<EntityInfo> res = new ArrayList<>(1);
                res.add(applypay);
                // Unlike the two descriptors from getLoanEntityInfos, this check uses a single
                // descriptor for apply-pay bills, with status codes A through F.
                boolean isHasOnWayApplyPayBill = ErCommonUtils.isHasOnWayDownBill(view.getEntityTypeId(), (Long) row.getPrimaryKeyValue(), res);
                if (isHasOnWayApplyPayBill) {
                    view.showTipNotification(ResManager.loadKDString("当前单据存在在途下游\"挂账付款申请单\"，不允许止付。", "ErLoanBaseBillList_4", "fi-er-formplugin"));
                    return;
                }
            }
            // 判断下游是否生成费用预提单
            if (ErEntityTypeUtils.isDailyLoanBill(view.getEntityTypeId()) || ErEntityTypeUtils.isPrePayBill(view.getEntityTypeId())) {
                // Ids are gathered from every non-empty BFRow list, skipping null rows and rows
                // without an id. They are then looked up in er_withholdingbill. For example,
                // targets {5001, 5002} where only 5002 is a withholding bill give one result row,
                // and the stop is refused.
                Map<Long, List<BFRow>> tBills = BFTrackerServiceHelper.findDirtTargetBills(view.getEntityTypeId(), new Long[]{(Long) row.getPrimaryKeyValue()});
                Set<Long> directTargetBillIds = new HashSet<>(8);
                tBills.values().stream().filter(v -> !v.isEmpty()).forEach(v -> v.stream().filter(u -> u != null && u.getId() != null)
                        .forEach(r -> directTargetBillIds.add(r.getId().getBillId())));
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("er_withholdingbill", "id",
                        new QFilter[]{
                                new QFilter("id", "in", directTargetBillIds)
                        });
                if (dynamicObjects != null && dynamicObjects.size() > 0) {
                    view.showTipNotification(ResManager.loadKDString("当前单据存在下游\"费用预提单\"，不允许止付。", "ErLoanBaseBillList_15", "fi-er-formplugin"));
                    return;
                }
            }
            // 下游代发单、付款单不能为在途单据
            boolean isHsOnWayBills = ErCommonUtils.isHasOnWayDownBill(view.getEntityTypeId(), (Long) row.getPrimaryKeyValue(),
                    getLoanEntityInfos(row));
            // This last check applies to every entity type, after the type-specific checks above.
            if (isHsOnWayBills) {
                view.showTipNotification(ResManager.loadKDString("当前单据存在在途下游\"代发单\"或\"付款单\"，不允许止付。", "ErLoanBaseBillList_1", "fi-er-formplugin"));
                return;
            }
        }
        // Reached only when every selected row passed. Even then, the form opens only if the stop
        // operation itself reported success.
        if (opResult.isSuccess()) {
            // 调用操作打开form表单 开始
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // The size check above allows only one distinct bill, so the first selected row
            // carries its key.
            Object selectId = selectedRows.get(0).getPrimaryKeyValue();// 获取选择的列表主键值
            // 构造动态表单parameter
            BillShowParameter formShowParameter = new BillShowParameter();
            // 设置参数
            formShowParameter.setCustomParam("isstopreim", true);
            // 设置打开样式
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 设置打开的表单标识
            if (ErEntityTypeUtils.isApplyPayBill(view.getEntityTypeId()) || ErEntityTypeUtils.isDailyReimburseBill(view.getEntityTypeId()) ||
                    ErEntityTypeUtils.isPublicReimburseBill(view.getEntityTypeId())) {
                // 申请付款单、费用报销单、对公报销单直接打开原单据表单
                formShowParameter.setFormId(view.getEntityTypeId());
            } else {
                // For loan-style bills, the form opened is a separate one whose id is the entity
                // type id with "_stop" appended.
                formShowParameter.setFormId(String.format("%1$s_stop", view.getEntityTypeId()));
            }
            // 设置打开动态表单传入的parameter
            formShowParameter.setBillStatus(BillOperationStatus.EDIT);
            // The selected bill is loaded into that form in edit status. The close callback id
            // "stopreim" matches the refresh branch in closedCallBack.
            formShowParameter.setPkId(selectId);
            // 设置关闭回调
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "stopreim"));
            // 打开表单
            view.showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Both callback ids lead to the same refresh, so the list shows the bill state changed in
        // the tab that just closed.
        switch (actionId) {
            case "stopreim":
                this.getView().invokeOperation("refresh");
                break;
            case "changeinvoice":
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        // Only the unaudit operation key is guarded; other toolbar clicks pass straight through.
        if (StringUtils.equals(e.getOperationKey(), "unaudit")) {
            ListSelectedRowCollection list = this.getSelectedRows();
            // Every selected row is checked, so a multi-selection that includes a stopped bill in
            // any row is blocked here.
            for (ListSelectedRow row : list) {
                // One query per selected row reads only the isstopreim flag of that bill id.
                String entityType = ((ListView) this.getView()).getEntityTypeId();
                DynamicObject dys = QueryServiceHelper.queryOne(entityType, "isstopreim",
                        new QFilter[]{
                                new QFilter("id", "=", row.getPrimaryKeyValue())
                        });
                Boolean isStop = dys.getBoolean("isstopreim");
                if (isStop) {
                    this.getView().showTipNotification(ResManager.loadKDString("止付单不允许反审核。", "ErLoanBaseBillList_3", "fi-er-formplugin"));
                    // Cancelling the click stops the unaudit operation from running for the whole
                    // selection.
                    e.setCancel(true);
                    return;
                }
            }
        }
    }

    private DynamicObject getSelectReimburseBill(Long pkId) {
        ListView view = (ListView) this.getView();
        String entityName = view.getListModel().getEntityId();
        // The entity id comes from the list model rather than the view's entity type id. Callers
        // treat a null result (no matching id) as "no restriction".
        return QueryServiceHelper.queryOne(entityName, "billstatus,isbeforeshare,billno",
                new QFilter[]{
                        new QFilter("id", "=", pkId)
                });
    }

    /**
     * Mirrors doStopReim with different rules. Allowed statuses are E, F and G. A bill must not
     * have expense sharing, must not be red-offset, must not have a voucher (unless configured
     * otherwise), and must have no downstream sharing or payable bills. The form opened is always
     * the bill itself, flagged with ischangeinvoice.
     */
    private void doChangeInvoice(AfterDoOperationEventArgs e) {
        ListView view = (ListView) this.getView();
        // 执行换发票
        OperationResult opResult = e.getOperationResult();
        ListSelectedRowCollection rows = getSelectedRows();
        Set<Long> selectbillIds = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).map(v -> (Long) v).collect(Collectors.toSet());
        if (selectbillIds.size() > 1) {
            view.showTipNotification(ResManager.loadKDString("\"换发票\"不支持批量操作。", "ErLoanBaseBillList_7", "fi-er-formplugin"));
            return;
        }
        for (ListSelectedRow row : rows) {
            String status = row.getBillStatus();
            if (!(status.equals("E") || status.equals("F") || status.equals("G"))) {
                view.showTipNotification(ResManager.loadKDString("只有\"审核通过\"或\"等待付款\"或\"已付款\"的单据允许换发票。",
                        "ErLoanBaseBillList_8", "fi-er-formplugin"));
                return;
            }

            DynamicObject selectedDy = getSelectReimburseBill((Long) row.getPrimaryKeyValue());
            if (selectedDy != null && selectedDy.getBoolean("isbeforeshare")) {
                view.showTipNotification(ResManager.loadKDString("存在费用分摊的单据不支持换发票。", "ErLoanBaseBillList_9", "fi-er-formplugin"));
                return;
            }
            // The bill is reread with the red-offset and voucher fields, replacing the earlier
            // result; a null result again skips both checks.
            selectedDy = QueryServiceHelper.queryOne(view.getListModel().getEntityId(), "billstatus,isredoffset,hasvoucher,billno",
                    new QFilter[]{
                            new QFilter("id", "=", (Long) row.getPrimaryKeyValue())
                    });
            if (selectedDy != null && selectedDy.getBoolean("isredoffset")) {
                view.showTipNotification(ResManager.loadKDString("已红冲的单据不支持换发票。", "ErLoanBaseBillList_13", "fi-er-formplugin"));
                return;
            }
            // A voucher blocks the change only when ErStdConfig "OffsetControl" is not the string
            // "true". With hasvoucher set, a config of "true" passes, while null or "false"
            // blocks.
            if (selectedDy != null && selectedDy.getBoolean("hasvoucher") && !"true".equals(ErStdConfig.get("OffsetControl"))) {
                view.showTipNotification(ResManager.loadKDString("已生成凭证的单据不支持换发票。", "ErLoanBaseBillList_11", "fi-er-formplugin"));
                return;
            }
            // 判断下游是否生成费用分摊单或财务应付单
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(view.getEntityTypeId(),
                    new Long[]{(Long) row.getPrimaryKeyValue()});
            // Only sharing and payable bills are checked here; withholding bills, which do block a
            // stop-payment, are not.
            if (targetBills.containsKey("er_expensesharebill")
                    || targetBills.containsKey("ap_finapbill")) {
                view.showTipNotification(ResManager.loadKDString("当前单据存在下游\"费用分摊单\"或\"财务应付单\"，不允许换发票。", "ErLoanBaseBillList_10", "fi-er-formplugin"));
                return;
            }
        }
        if (opResult.isSuccess()) {
            // 调用操作打开form表单 开始
            ListSelectedRowCollection selectedRows = getSelectedRows();
            Object selectId = selectedRows.get(0).getPrimaryKeyValue();// 获取选择的列表主键值
            // 构造动态表单parameter
            BillShowParameter formShowParameter = new BillShowParameter();
            // 设置参数
            formShowParameter.setCustomParam("ischangeinvoice", true);
            // 设置打开样式
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 设置打开的表单标识
            formShowParameter.setFormId(view.getEntityTypeId());
            // 设置打开动态表单传入的parameter
            formShowParameter.setBillStatus(BillOperationStatus.EDIT);
            // The close callback id "changeinvoice" makes closedCallBack refresh the list once the
            // tab closes.
            formShowParameter.setPkId(selectId);
            // 设置关闭回调
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "changeinvoice"));
            // 打开表单
            view.showForm(formShowParameter);
        }
    }

}
