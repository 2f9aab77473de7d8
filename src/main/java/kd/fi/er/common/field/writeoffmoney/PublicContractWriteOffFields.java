package kd.fi.er.common.field.writeoffmoney;

/**
 * 公共报销单的往来核销字段.
 */
public class PublicContractWriteOffFields extends AbstractWriteOffFields {

    private static final PublicContractWriteOffFields INSTANCE = new PublicContractWriteOffFields();

    private PublicContractWriteOffFields() {
    }

    public static PublicContractWriteOffFields getInstance() {
        return INSTANCE;
    }

    @Override
    public String getExpenseAmount() {
        return "expeapproveamount";
    }
}
