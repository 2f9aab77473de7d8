package kd.fi.er.common;

/**
 * Settlement type of a trip expense detail row ("settlementtype"): paid by the traveller, or settled
 * monthly between the company and the travel supplier.
 */
public enum SettlementTypeEnum {
    /**
     * These are the same codes as ErTripReimburseBillConstant.SettlementType, so the two must stay
     * in step.
     */
    PERSONAL_SETTLEMENT("1"),
    MONTH_SETTLEMENT("2");

    private final String code;

    SettlementTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
