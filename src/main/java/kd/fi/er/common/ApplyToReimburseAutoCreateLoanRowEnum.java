package kd.fi.er.common;

/**
 * Values of the standard setting "applytoreimburse.autocreateloanrow": whether drawing an apply bill
 * into a reimbursement brings the apply bill's loans along as write-off rows.
 */
public enum ApplyToReimburseAutoCreateLoanRowEnum {
    /**
     * The setting holds these codes as strings, so compare with getValue(), not with the constant
     * name.
     */
    AUTO_CREATE_LOANROW("1"),
    NO_AUTO_CREATE_LOANROW("0");

    private final String value;

    ApplyToReimburseAutoCreateLoanRowEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
