package kd.fi.er.common.field.writeoffmoney;

/**
 * 预付单的往来核销字段.
 */
public class PrePayContractWriteOffFields extends AbstractWriteOffFields {

    private static final PrePayContractWriteOffFields INSTANCE = new PrePayContractWriteOffFields();

    private PrePayContractWriteOffFields() {
    }

    public static PrePayContractWriteOffFields getInstance() {
        return INSTANCE;
    }

    @Override
    public String getExpenseAmount() {
        return "expeapprovecurramount";
    }
}
