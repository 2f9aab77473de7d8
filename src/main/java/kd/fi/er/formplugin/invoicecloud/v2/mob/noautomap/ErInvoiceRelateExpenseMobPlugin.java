/*
 * Implements the daily reimbursement version of the picker by wiring listeners, copying five
 * expense fields and linking expense row clicks to invoice selection. On confirm, it checks the
 * chosen expense and invoice ids against the parent view, then either shows the returned message
 * or sends both id lists back to the parent and closes.
 */
package kd.fi.er.formplugin.invoicecloud.v2.mob.noautomap;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.list.MobileSearch;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

/**
 * @description:发票关联日常报销费用移动端插件
 */
public class ErInvoiceRelateExpenseMobPlugin extends ErAbsInvoiceRelateExpenseMobPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listening on the two labels is what lets the base class's click handler run the
        // select-all toggles.
        this.addClickListeners(new String[]{"labelap", "invoicelabelap"});
        addSearchListener("expensesearchap");
        // 添加搜索事件
        addSearchListener("invoicesearchap");
        // 点击整行时选中或取消选中该行
        addRowClick("expenseentryentity");
        addRowClick("invoiceentry");
        // The confirm key is spelled "confrim" here and in click, so both places must change
        // together.
        this.addClickListeners(new String[]{"cancel", "confrim"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Both id lists hold parent row ids, not local row indexes, and the returned map is keyed
        // by the bill's expense entry name and "invoiceentry".
        if (evt.getSource() instanceof Control && "confrim".equals(((Control) evt.getSource()).getKey())){
            List<Long> expenseIds = getSelectedRowEntryId(this.getView());
            List<Long> invoiceIds = getChooseIds("invoiceentry");
            Map<String, List<Long>> map = new HashMap<>(4);
            map.put(getBillType().getExpenseEntryEntityName(), expenseIds);
            map.put("invoiceentry", invoiceIds);
            // 校验费用与发票的关联
            String msg = RelateExpenseOrTripItemAndInvoiceUtil.checkRelate(this.getView().getParentView(), getBillType(), expenseIds, invoiceIds);
            if (StringUtils.isNotEmpty(msg)) {
                this.getView().showTipNotification(msg);
            } else {
                this.getView().returnDataToParent(map);
                this.getView().close();
            }
        }
    }

    /**
     * @param mobileSearchTextChangeEvent 事件
     * @description: 搜索内容变化时重新加载费用分录
     * @return:void
     */
    @Override
    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
        // The base call handles the invoice search box, and this override handles the expense
        // search box.
        super.click(mobileSearchTextChangeEvent);
        MobileSearch search = (MobileSearch) mobileSearchTextChangeEvent.getSource();
        String key = search.getKey();
        switch (key) {
            case "expensesearchap":
                createExpense(mobileSearchTextChangeEvent.getText());
                break;
            default:
                break;
        }

    }

    /**
     * @param evt 事件
     * @description: 行点击事件
     * @return:void
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        super.entryRowClick(evt);
        Object source = evt.getSource();
        if(source instanceof EntryGrid){
            EntryGrid grid  =  (EntryGrid) source;
            String entryKey = grid.getEntryKey();
            int[] rowIndexs = grid.getSelectRows();
            // 选中分录为日常报销费用分录并且行不为空的时候执行
            if(org.apache.commons.lang3.StringUtils.equals(entryKey, BillOfInvoice.DailyReimburseBill.getExpenseEntryEntityName()) && rowIndexs != null){
                selectedRelateInvoiceEntryByClickExpenseEntry();
            }
        }
    }


    /**
     * @param search 搜索关键字
     * @description: 创建费用单据行
     * @return:void
     */
    @Override
    protected void createExpense(String search) {
        // Copies expense item, amount, the entry's invoice number, remark and date from the parent
        // expense rows.
        createData(getBillView(), "expenseentryentity", Arrays.asList("expenseitem", "expenseamount", "invoiceno_entry", "remark", "happendate"), search);
    }


    /**
     * @param entry 分录
     * @param all 是否全选
     * @description: 费用单选择全选取消全选
     * @return:void
     */
    @Override
    protected void chooseExpense(String entry, boolean all) {
        // Expense rows use the same plain select-all as invoices.
        choose(entry, all);
    }

    /**
     * @description: 选中关联的发票
     * @return:void
     */
    @Override
    protected void selectedRelateInvoiceEntryByClickExpenseEntry() {
        // Links are looked up from the expense rows currently selected in this view.
        selectedRelateInvoiceEntryByClickExpenseEntry(getSelectedRowEntryId(this.getView()));
    }
    
    /**
     * @description: 返回对应的单据类型
     * @return:BillOfInvoice
     */
    
    @Override
    protected BillOfInvoice getBillType() {
        return BillOfInvoice.DailyReimburseBill;
    }
    
    /**
     * @description: 返回单据页面
     * @return:IFormView
     */
    
    @Override
    protected IFormView getBillView() {
        // Resolves the parent bill's view by its page id, returning the view without its plugins.
        return this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
    }
}
