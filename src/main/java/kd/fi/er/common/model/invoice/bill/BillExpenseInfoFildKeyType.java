/*
 * Bundles, per bill kind, the keys of the expense entry, the item field, the cost company field
 * and the item's offset field, all fixed at declaration and read through getters. CheckingPayBill
 * leaves the item key empty and the item null, so callers must test both before use.
 */
package kd.fi.er.common.model.invoice.bill;

/**
 * 单据上与发票相关的费用信息字段标识
 */
public enum BillExpenseInfoFildKeyType {

    /** 日常费用报销单 */
    DailyReimburse("expenseentryentity", "expenseitem", "costcompany", new ItemFildKeyType("offset")),
    /** 差旅费报销单 */
    TripReimburse("entryentity", "expenseitem", "costcompany", new ItemFildKeyType("isoffset")),
    /** 对账付款单：费用明细上没有费用项目 */
    CheckingPayBill("entryentity", "", "costcompany", null);

    private final String expenseEntityKey;
    private final String itemKey;
    private final String costCompanyKey;
    /**
     * Calling getItem().getIsOffsetKey() on CheckingPayBill throws NullPointerException; on
     * TripReimburse it gives "isoffset", on DailyReimburse "offset".
     */
    private final ItemFildKeyType item;

    BillExpenseInfoFildKeyType(String expenseEntityKey, String itemKey, String costCompanyKey, ItemFildKeyType item) {
        this.expenseEntityKey = expenseEntityKey;
        this.itemKey = itemKey;
        this.costCompanyKey = costCompanyKey;
        this.item = item;
    }

    /** 费用明细分录标识 */
    public String getExpenseEntityKey() {
        return expenseEntityKey;
    }

    /** 费用明细上费用项目字段标识 */
    public String getItemKey() {
        return itemKey;
    }

    /** 费用承担公司字段标识 */
    public String getCostCompanyKey() {
        return costCompanyKey;
    }

    /** 费用项目基础资料上的字段标识，没有费用项目时为空 */
    public ItemFildKeyType getItem() {
        return item;
    }

    /**
     * 费用项目基础资料上的字段标识
     */
    public static class ItemFildKeyType {

        private final String isOffsetKey;

        /**
         * Public, so instances can also be made outside the enum; the key is stored as given, null
         * included.
         */
        public ItemFildKeyType(String isOffsetKey) {
            this.isOffsetKey = isOffsetKey;
        }

        /** 费用项目是否可抵扣 */
        public String getIsOffsetKey() {
            return isOffsetKey;
        }
    }
}
