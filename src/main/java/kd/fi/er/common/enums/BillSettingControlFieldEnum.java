package kd.fi.er.common.enums;

/**
 * The field a bill setting group controls by ("controlfield"): the business item (standard type)
 * or the reimbursement type.
 */
public enum BillSettingControlFieldEnum {
    /**
     * These codes are stored in "controlfield", so compare with getValue(), not with name().
     */
    STANDARD_TYPE("1"),
    REIMBURSE_TYPE("2");

    private final String value;

    BillSettingControlFieldEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
