package kd.fi.er.common.field.writeoffmoney;

/**
 * Marks the write-off of the payment plans of a contract bill (project entry against the expense amounts).
 * The write-off helpers take the single instance to tell the bill kinds apart.
 */
public class ContractProjectWriteOffFields {

    /**
     * Carries no state. Only its type tells the write-off helpers which bill kind is meant, and
     * the private constructor keeps it to one instance.
     */
    private static final ContractProjectWriteOffFields INSTANCE = new ContractProjectWriteOffFields();

    private ContractProjectWriteOffFields() {
    }

    public static ContractProjectWriteOffFields getInstance() {
        return INSTANCE;
    }
}
