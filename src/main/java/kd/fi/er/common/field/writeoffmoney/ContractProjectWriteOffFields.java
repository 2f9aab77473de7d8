package kd.fi.er.common.field.writeoffmoney;

/**
 * 合同单的往来核销字段.
 */
public class ContractProjectWriteOffFields extends AbstractWriteOffFields {

    private static final ContractProjectWriteOffFields INSTANCE = new ContractProjectWriteOffFields();

    private ContractProjectWriteOffFields() {
    }

    public static ContractProjectWriteOffFields getInstance() {
        return INSTANCE;
    }

    @Override
    public String getExpenseAmount() {
        return "expenseamount";
    }
}
