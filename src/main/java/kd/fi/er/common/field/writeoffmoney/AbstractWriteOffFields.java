package kd.fi.er.common.field.writeoffmoney;

/**
 * The fields of a bill that the contract write-off reads and writes: the write-off entry, its
 * source contract and amounts, and the expense entry and amount the write-off is set against.
 * Each bill kind has one instance.
 */
public abstract class AbstractWriteOffFields {

    /** Entry of the written-off contracts. */
    public String getWriteOffEntry() {
        return "contractentry";
    }

    /** Id of the contract a write-off row comes from. */
    public String getSourceBillId() {
        return "contractsid";
    }

    /** Id of the contract row a write-off row comes from. */
    public String getSourceEntryId() {
        return "contractsrcentryid";
    }

    /** Write-off amount of a row, in the contract's currency. */
    public String getWriteOffAmount() {
        return "contractwriteoff";
    }

    /** Write-off amount of a row, in the bill's currency. */
    public String getCurrWriteOffAmount() {
        return "contractcurrwriteoff";
    }

    /** Entry of the expenses the write-off is set against. */
    public String getExpenseEntry() {
        return "expenseentryentity";
    }

    /** Amount of an expense row that the write-off is set against. */
    public abstract String getExpenseAmount();
}
