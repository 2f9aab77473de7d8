package kd.fi.er.common.type;

/**
 * How the subsidy days of a trip are counted from its dates: the plain day difference, or the
 * difference plus one, in which case the user cannot change the days.
 */
public enum SubsidiesDayParamEnum {
    NO_CONTROL("0"),
    ADD_ONE_CONTROL("1");

    private final String value;

    SubsidiesDayParamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static SubsidiesDayParamEnum getByValue(String value) {
        for (SubsidiesDayParamEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return NO_CONTROL;
    }
}
