package kd.fi.er.business.daily.reimburse;

/**
 * Loan write-off type of a bill (field writeofftype, loan check type): by original currency
 * amount or by local currency amount.
 */
public enum WriteOffTypeEnum {

    /** 原币冲销 */
    ORGI_WO("1"),
    /** 本币冲销 */
    CURR_WO("2");

    /**
     * The stored field value: "1" is original currency and "2" is local currency.
     */
    private final String value;

    WriteOffTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
