package kd.fi.er.common.field.writeoffmoney;

/**
 * Marks the write-off of the contracts of a prepay bill (contract write-off entry against the expense amounts).
 * The write-off helpers take the single instance to tell the bill kinds apart.
 */
public class PrePayContractWriteOffFields {

    /**
     * Carries no state. Only its type tells the write-off helpers which bill kind is meant, and
     * the private constructor keeps it to one instance.
     */
    private static final PrePayContractWriteOffFields INSTANCE = new PrePayContractWriteOffFields();

    private PrePayContractWriteOffFields() {
    }

    public static PrePayContractWriteOffFields getInstance() {
        return INSTANCE;
    }
}
