package kd.fi.er.common.field.writeoffmoney;

/**
 * Marks the write-off of the contracts of a public reimbursement (contract write-off entry against the approved expense amounts).
 * The write-off helpers take the single instance to tell the bill kinds apart.
 */
public class PublicContractWriteOffFields {

    /**
     * Carries no state. Only its type tells the write-off helpers which bill kind is meant, and
     * the private constructor keeps it to one instance.
     */
    private static final PublicContractWriteOffFields INSTANCE = new PublicContractWriteOffFields();

    private PublicContractWriteOffFields() {
    }

    public static PublicContractWriteOffFields getInstance() {
        return INSTANCE;
    }
}
