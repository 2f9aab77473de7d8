/*
 * Mobile page for choosing invoice rows to relate to expense rows selected in its parent view,
 * built on ErAbsInvoiceRelateExpenseMobPlugin. On bind it preselects the invoice rows related to
 * the expense entry ids passed in custom params, and "chooseall" toggles every invoice row.
 * Confirm gathers the parent's selected expense ids and the invoice ids chosen here, validates the
 * pairing against the bill view two levels up, then returns the ids to the parent and closes both
 * pages. The bill type comes from the "billType" custom param.
 */
package kd.fi.er.formplugin.invoicecloud.v2.mob.noautomap;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 选择已匹配发票移动端
 */
public class ChooseInvoiceMobPlugin extends ErAbsInvoiceRelateExpenseMobPlugin {




    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        super.addRowClick("invoiceentry");
        super.addClickListeners("cancel", "confrim");
        super.addSearchListener("invoicesearchap");

    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // If the key is absent the value is null, which isNotEmpty treats as empty, so no row is
        // preselected.
        List<Long> ids = (List<Long>) formShowParameter.getCustomParams().get("expenseEntryIds");
        //根据传入的费用明细行选中关联的发票行
        if(CollectionUtils.isNotEmpty(ids)) {
            super.selectedRelateInvoiceEntryByClickExpenseEntry(ids);
        }
    }

    @Override
    protected void createExpense(String search) {
        // 选择发票界面不需要实现此方法
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if(evt.getSource() instanceof Control && "confrim".equals(((Control) evt.getSource()).getKey())){
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String parentViewId = formShowParameter.getParentPageId();
            // Expense ids come from the rows selected in the parent view, not from this page.
            List<Long> expenseIds = super.getSelectedRowEntryId(this.getView().getViewNoPlugin(parentViewId));
            List<Long> invoiceIds = super.getChooseIds("invoiceentry");

            // The map is keyed by the bill type's expense entry entity name and by "invoiceentry".
            Map<String,List<Long>> map = new HashMap<>(4);
            map.put(this.getBillType().getExpenseEntryEntityName(),expenseIds);
            map.put("invoiceentry",invoiceIds);
            IFormView tripView = this.getView().getViewNoPlugin(formShowParameter.getParentPageId());
            // The bill view is the grandparent: this page, then its parent (tripView), then that
            // view's parent. getBillView walks the same chain.
            IFormView billView = tripView.getViewNoPlugin(tripView.getFormShowParameter().getParentPageId());
            // A non-empty message means the pairing was rejected; it is shown and both pages stay
            // open.
            String msg = RelateExpenseOrTripItemAndInvoiceUtil.checkRelate(billView, this.getBillType(), expenseIds, invoiceIds);
            if(StringUtils.isNotEmpty(msg)) {
                this.getView().showTipNotification(msg);
            }else{
                // 将所选数据返回上级页面并关闭页面
                tripView.returnDataToParent(map);
                tripView.close();
                // The parent view's return and close are sent through this view before this page
                // closes itself.
                getView().sendFormAction(tripView);
                this.getView().close();
            }
        }else if(evt.getSource() instanceof Control && "cancel".equals(((Control) evt.getSource()).getKey())){
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object val = e.getChangeSet()[0].getNewValue();
        // Other properties, or a value that is neither TRUE nor FALSE, change nothing.
        if ("chooseall".equals(name) && Boolean.TRUE.equals(val)){
            choose("invoiceentry", true);
        }else if("chooseall".equals(name) && Boolean.FALSE.equals(val)){
            choose("invoiceentry", false);
        }
    }

    @Override
    protected void chooseExpense(String entry, boolean all) {

    }

    @Override
    protected void selectedRelateInvoiceEntryByClickExpenseEntry() {
        // 选择发票界面不需要实现此方法
    }

    @Override
    protected BillOfInvoice getBillType() {
        String billType = (String)this.getView().getFormShowParameter().getCustomParams().get("billType");
        // Any other billType value, including null, falls back to DailyReimburseBill.
        if(BillOfInvoice.TripReimburseBill.name().equals(billType)){
            return  BillOfInvoice.TripReimburseBill;
        }else {
            return  BillOfInvoice.DailyReimburseBill;
        }
    }

    @Override
    protected IFormView getBillView() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        IFormView tripView = this.getView().getViewNoPlugin(formShowParameter.getParentPageId());
        return tripView.getViewNoPlugin(tripView.getFormShowParameter().getParentPageId());
    }


}
