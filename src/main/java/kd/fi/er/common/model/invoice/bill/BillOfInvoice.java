/*
 * Lists the bill entities that invoices can be imported into, each paired with the key of the
 * entry that receives the expense rows. The trip and checking bills share the key entryentity, so
 * the entry key alone does not tell which bill it came from.
 */
package kd.fi.er.common.model.invoice.bill;

/**
 * 可导入发票的单据及其费用明细分录
 */
public enum BillOfInvoice {

    /** 日常费用报销单：费用明细 */
    DailyReimburseBill("er_dailyreimbursebill", "expenseentryentity"),
    /** 差旅费报销单：行程下的费用明细 */
    TripReimburseBill("er_tripreimbursebill", "entryentity"),
    /** 对账付款单：费用明细 */
    CheckingPayBill("er_checkingpaybill", "entryentity");

    /**
     * Entity key of the bill. It is fixed per constant, and the getter is the only way to read it.
     */
    private final String entityName;
    private final String expenseEntryEntityName;

    BillOfInvoice(String entityName, String expenseEntryEntityName) {
        this.entityName = entityName;
        this.expenseEntryEntityName = expenseEntryEntityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getExpenseEntryEntityName() {
        return expenseEntryEntityName;
    }
}
