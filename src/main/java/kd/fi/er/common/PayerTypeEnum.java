package kd.fi.er.common;

/**
 * Payee types of a receiving row ("payertype"). The type is the entity the payee comes from, or
 * "other" for a payee typed in by hand.
 */
public enum PayerTypeEnum {
    /** 收款人 */
    PAYER("er_payeer"),
    /** 资金组织 */
    CASORG("bos_org"),
    /** 客户 */
    CUSTOMER("bd_customer"),
    /** 供应商 */
    SUPPLIER("bd_supplier"),
    /** 其他 */
    OTHER("other");

    private final String type;

    PayerTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Matches the entity name ignoring case. An unknown type gives null, and so does a null type,
     * because equalsIgnoreCase(null) is false.
     */
    public static PayerTypeEnum getValue(String type) {
        for (PayerTypeEnum payerType : values()) {
            if (payerType.type.equalsIgnoreCase(type)) {
                return payerType;
            }
        }
        return null;
    }
}
