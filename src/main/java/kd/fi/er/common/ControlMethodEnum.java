package kd.fi.er.common;

/**
 * How a trip standard is enforced when a row goes over it ("controlmethod").
 */
public enum ControlMethodEnum {
    /** 严格控制: the bill cannot be saved over the standard */
    STRICT_CONTROL("1"),
    /** 提示控制: the user is told, the bill can still be saved */
    TIP_CONTROL("2"),
    /** 说明控制: the bill can be saved once the over-standard note is filled in */
    DESC_CONTROL("3"),
    /** 不控制 */
    NO_CONTROL("0");

    private final String value;

    ControlMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for an unknown or null code, so check the result before switching on it.
     * NO_CONTROL is "0", which is a real value and not a missing one.
     */
    public static ControlMethodEnum getContrlMethodEnumByValue(String value) {
        for (ControlMethodEnum method : values()) {
            if (method.value.equals(value)) {
                return method;
            }
        }
        return null;
    }
}
