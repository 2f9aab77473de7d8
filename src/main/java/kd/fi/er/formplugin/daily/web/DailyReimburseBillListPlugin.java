/*
 * Drives the daily reimbursement bill list: it adjusts the list layout, sets the opened bill's
 * title, and controls the red-offset and unaudit actions. setFilter hides the toolbar and filter
 * panels and drops the special data-permission filter when the list is opened with one of the
 * listed query form ids. For "modifyforredoffset", beforeDoOperation runs a fixed sequence of
 * checks against the selected bill and its downstream bills, each of which can cancel the
 * operation with a tip. If all checks pass, it opens the bill for editing in a new tab with a
 * red-offset flag and a "redoffset" close callback, and closedCallBack then refreshes the list.
 * beforeItemClick separately blocks unaudit for bills that are already red-offset or have had
 * their invoice changed.
 */
package kd.fi.er.formplugin.daily.web;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.model.EntityInfo;

/**
 * 日常报销单插件
 **/
public class DailyReimburseBillListPlugin extends AbstractListPlugin
{

    /**
     * Form ids, passed in as the "formId" custom parameter, of the query pages that reuse this
     * list; the list is unmodifiable.
     */
    private static final List<String> NODISPLAYTOOLSANDFILTER = Collections.unmodifiableList(Arrays.asList(
            "er_dept_reimctl_query",
            "er_finance_amount_query",
            "er_employee_amount_query",
            "er_employee_dept_query")
    );

    @Override
    public void setFilter(SetFilterEvent e)
    {
        /*
         * 费用报销单界面需设置不显示工具栏，不显示过滤栏，不显示相关按钮
         */
        super.setFilter(e);
        // A list opened without this parameter gets a null formId and keeps its normal layout and
        // filters.
        String formId = (String)getView().getFormShowParameter().getCustomParam("formId");
        if (formId != null && NODISPLAYTOOLSANDFILTER.contains(formId))
        {
            getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap", "filtercontainerap", "toolbarap"});
            // Clearing the special data-permission filter means these query pages are not
            // restricted by it.
            e.setSpecialDataPermQFilter(null);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e)
    {
        BillShowParameter parameter = e.getParameter();
        Object pkId = parameter.getPkId();
        // A new bill has no primary key, so its caption is left as it is.
        if (pkId != null)
        {
            setParameter(pkId, parameter);
        }
    }

    private void setParameter(Object pkId, BillShowParameter parameter)
    {
        // 如果是特殊单据 设置caption
        DynamicObject reimbursebill = CommonServiceHelper.getObjById("er_dailyreimbursebill", (Long)pkId);
        if (reimbursebill != null)
        {
            String specialBill = reimbursebill.getString("specialbill");
            if (!StringUtils.isEmpty(specialBill))
            {
                // The caption is the combo item name that matches the stored specialbill value,
                // cut at its first comma; for example, an item name "A,B" gives the caption "A".
                String caption = ((ComboProp)reimbursebill.getDynamicObjectType().getProperties().get("specialbill"))
                        .getItemByName(specialBill).split(",")[0];
                parameter.setCaption(caption);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args)
    {
        super.afterDoOperation(args);
        // The operation key is compared without regard to case, and after that operation the list
        // is reloaded through its billlistap control.
        if ("genbeforeshare".equalsIgnoreCase(args.getOperateKey()))
        {
            refreshList();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args)
    {
        super.beforeDoOperation(args);

        Object source = args.getSource();
        // The operation source is assumed to be a FormOperate so that its key can be read.
        String operateKey = ((FormOperate) source).getOperateKey();
        ListView view = (ListView)this.getView();
        switch (operateKey)
        {
            case "modifyforredoffset":
                //选择单条数据
                Set<Long> selectbill = args.getListSelectedData().stream().map(v -> (Long) v.getPrimaryKeyValue()).collect(Collectors.toSet());
                if (selectbill.size() > 1)
                {
                    view.showTipNotification(ResManager.loadKDString("请选择一条单据进行操作。", "PublicReimListPlugin_1", "fi-er-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                //如果是审核通过待付款可以进行红冲
                DynamicObject selectedDy = getSelectDailyReimburseBill();
                String billStatus = selectedDy.getString("billstatus");
                // Only bills with status E or F pass; the tip names these as approved or awaiting
                // payment.
                if (!(billStatus.equals("E") || billStatus.equals("F")))
                {
                    view.showTipNotification(ResManager.loadKDString("只有审核通过或等待付款的单据才可以“红冲”。", "PublicReimListPlugin_6", "fi-er-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                BigDecimal approveamount = selectedDy.getBigDecimal("approveamount");
                Boolean isredoffset = selectedDy.getBoolean("isredoffset");
                // A bill that is already red-offset is blocked only when its approved amount is
                // exactly zero; an already red-offset bill with a non-zero amount continues to the
                // next checks.
                if (isredoffset && approveamount.compareTo(BigDecimal.ZERO) == 0)
                {
                    view.showTipNotification(ResManager.loadKDString("不允许超额红冲。", "PublicReimListPlugin_7", "fi-er-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                boolean isbeforeshare = selectedDy.getBoolean("isbeforeshare");
                if (isbeforeshare)
                {
                    view.showTipNotification(ResManager.loadKDString("存在费用分摊的单据，不支持红冲。", "PublicReimListPlugin_5", "fi-er-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                if (selectedDy != null && selectedDy.getBoolean("ischangeinvoice"))
                {
                    view.showTipNotification(ResManager.loadKDString("已换发票的单据不支持红冲。", "ErLoanBaseBillList_18", "fi-er-formplugin", new Object[0]));
                    return;
                }

                // The voucher check is skipped when the ErStdConfig entry OffsetControl equals
                // "true".
                if (selectedDy != null && selectedDy.getBoolean("hasvoucher") && !"true".equals(ErStdConfig.get("OffsetControl")))
                {
                    view.showTipNotification(ResManager.loadKDString("已生成凭证的单据不支持红冲。", "PublicReimListPlugin_13", "fi-er-formplugin", new Object[0]));
                    return;
                }


                // The map is keyed by downstream entity name; an entry for the expense-share,
                // finance payable or withholding bill sends control to the else branch, which
                // cancels the operation.
                Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_dailyreimbursebill", new Long[]{(Long) args.getListSelectedData().get(0).getPrimaryKeyValue()}); // 根据源单ID获取下游单据ID的Map

                if (!(targetBills.containsKey("er_expensesharebill") || targetBills.containsKey("ap_finapbill") || targetBills.containsKey("er_withholdingbill")))
                {

                    // 遍历单据集合判断是否是在途中
                    List<EntityInfo> res = new ArrayList<>(2);
                    // Each EntityInfo tells isHasOnWayDownBill which downstream entity, entry, and
                    // source-bill-id field to follow, and which status codes count as still in
                    // progress for that bill type.
                    EntityInfo agent = new EntityInfo.Builder().statusName(new String[]{"A", "B", "C",
                            "E"}).entityName("cas_agentpaybill").entryName("entry").sourceName("sourcebillid").build();
                    EntityInfo pay = new EntityInfo.Builder().statusName(new String[]{"A", "B", "C",
                            "E", "J"}).entityName("cas_paybill").entryName("entry").sourceName("e_sourcebillid").build();

                    // 挂账付款申请单
                    EntityInfo applypay = new EntityInfo.Builder().statusName(new String[]{"A", "B", "C",
                            "D", "E", "F"}).entityName("er_applypaybill").entryName("accountentry").sourceName("recsrcbillid").build();

                    res.add(agent);
                    res.add(pay);
                    res.add(applypay);


                    // The first selected bill is checked against all three downstream types at
                    // once; a single in-progress match cancels the operation.
                    boolean isHasOnWayBills = ErCommonUtils.isHasOnWayDownBill(view.getEntityTypeId(), (Long)args.getListSelectedData().get(0).getPrimaryKeyValue(), res);
                    if (isHasOnWayBills)
                    {
                        view.showTipNotification(ResManager.loadKDString("当前单据存在在途下游\"代发单\"或\"付款单\"或\"挂账付款申请单\"，不允许红冲。", "PublicReimListPlugin_11", "fi-er-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }

                    // 打开单据进行红冲
                    ListSelectedRowCollection selectedRows = getSelectedRows();
                    Object selectId = selectedRows.get(0).getPrimaryKeyValue();
                    BillShowParameter formShowParameter = new BillShowParameter();
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // The bill form receives the custom parameter dailyreimisredoffset set to
                    // "true", and edit status, so that it opens in red-offset editing.
                    formShowParameter.setCustomParam("dailyreimisredoffset", "true");
                    formShowParameter.setFormId(view.getEntityTypeId());
                    formShowParameter.setBillStatus(BillOperationStatus.EDIT);
                    formShowParameter.setPkId(selectId);
                    // The "redoffset" action id ties the closing of this tab to the list refresh
                    // in closedCallBack.
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "redoffset"));
                    view.showForm(formShowParameter);
                }
                else
                {
                    view.showTipNotification(ResManager.loadKDString("当前单据存在下游\"费用分摊单\"或\"财务应付单\"或\"费用预提单\"，不允许红冲。", "PublicReimListPlugin_12", "fi-er-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt)
    {
        super.beforeItemClick(evt);
        // Only the first selected row is checked for unaudit.
        if ("unaudit".equals(evt.getOperationKey()))
        {
            ListSelectedRowCollection list = this.getSelectedRows();
            if (list.size() > 0)
            {
                // 获取当前点击行单据id
                ListSelectedRow row = list.get(0);
                // 获取当前单据信息
                String entityType = ((ListView)this.getView()).getEntityTypeId();

                // Both flags are checked independently, so a bill that is both red-offset and
                // invoice-changed shows both tips before the click is cancelled.
                DynamicObject dys = QueryServiceHelper.queryOne(entityType, "isredoffset,ischangeinvoice", new QFilter[]{new QFilter("id", "=", row.getPrimaryKeyValue())});
                Boolean isredoffset = dys.getBoolean("isredoffset");
                Boolean ischangeinvoice = dys.getBoolean("ischangeinvoice");
                if (isredoffset)
                {
                    this.getView().showTipNotification(ResManager.loadKDString("已红冲的单据不允许反审核。", "UnAuditValidator_4", "fi-er-opplugin", new Object[0]));
                    evt.setCancel(true);
                }
                if (ischangeinvoice)
                {
                    this.getView().showTipNotification(ResManager.loadKDString("已换发票的单据不允许反审核。", "UnAuditValidator_5", "fi-er-opplugin", new Object[0]));
                    evt.setCancel(true);
                }

            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
    {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the "redoffset" action id, set when the red-offset form was opened, leads to a
        // refresh; other callbacks pass through.
        switch (actionId)
        {
            case "redoffset":
                // 刷新一下列表
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    private void refreshList()
    {
        BillList billList = (BillList)this.getControl("billlistap");
        billList.refresh();

    }

    private DynamicObject getSelectDailyReimburseBill()
    {
        ListView view = (ListView)getView();
        String entityName = view.getListModel().getEntityId();
        Long pkId = (Long)view.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        // The bill is looked up by the list model's entity id and the current row's primary key,
        // and the fields returned are the ones the red-offset checks read.
        return QueryServiceHelper.queryOne(entityName, "billstatus,approveamount,isbeforeshare,billno,isredoffset,hasvoucher,ischangeinvoice", new QFilter[]{new QFilter("id", "=", pkId)});
    }
}
