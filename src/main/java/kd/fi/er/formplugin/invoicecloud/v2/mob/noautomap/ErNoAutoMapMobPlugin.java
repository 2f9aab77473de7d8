/*
 * Runs the manual invoice relating on a mobile bill with expense details in "expenseentryentity".
 * The user relates details and invoices in the "er_invoice_relate_expense" form. When that form
 * closes, the returned entry ids and invoice ids are written back through
 * RelateExpenseOrTripItemAndInvoiceUtil as a daily reimbursement bill. Before relating, the class
 * checks that expense details exist and assigns entry ids to them.
 */
package kd.fi.er.formplugin.invoicecloud.v2.mob.noautomap;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceNonautoMobPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

/**
 * 非自动匹配发票的关联逻辑
 *
 */
public class ErNoAutoMapMobPlugin extends AbstractImportInvoiceNonautoMobPlugin {

    private final static Log logger = LogFactory.getLog(ErNoAutoMapMobPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        // Tells the base class that invoices map to expense items on this bill.
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only a close of the relate form is handled, and a null or empty returned map means
        // nothing was chosen.
        if (getRelateFormId().equals(actionId)) {
            Map<String, List<Long>> map = (Map<String, List<Long>>) closedCallBackEvent.getReturnData();
            if (map == null || map.size() == 0) {
                return;
            }
            // 明细行关联
            List<Long> expenseIds = map.get("expenseentryentity");
            List<Long> invoiceIds = map.get("invoiceentry");

            logger.info("map data:" + map);

            // 将关联后的明细信息（金额等）、发票信息写回明细和发票行
            RelateExpenseOrTripItemAndInvoiceUtil.mapExpenseEntryAndInvoiceEntry(this.getView(), BillOfInvoice.DailyReimburseBill, expenseIds, invoiceIds);
        }


    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    protected BillOfInvoice getBillOfInvoice() {
        return null;
    }

    // 不需要实现.
    @Override
    protected boolean check(InvoiceContext invoiceContext) {
        return false;
    }

    // 关联时检查费用明细是否存在
    @Override
    protected String checkEntryExistBeforeRelate() {
        // An empty string means details exist; otherwise the message explains what is missing.
        if (!checkBeforeRelate("expenseentryentity")) {
            return ResManager.loadKDString("请先添加费用明细。", "ErNoAutoMapMobPlugin_0", "fi-er-formplugin", new Object[]{});
        }
        return "";
    }


    /**
     * 设置明细行entryid
     */
    @Override
    protected void setBillEntryid() {
        // Gives the expense detail rows entry ids through the base class helper.
        setEntryid("expenseentryentity");
    }

    @Override
    protected String getRelateFormId() {
        return "er_invoice_relate_expense";
    }


    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();
        // Refreshes the invoice label after the base class has updated the view.
        InvoicePluginUtils.updateInvoiceLabel(this.getView());
    }


}
