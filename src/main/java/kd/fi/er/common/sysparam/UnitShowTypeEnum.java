package kd.fi.er.common.sysparam;

/**
 * Where the unit of a project bill is entered: once on the header, or on each entry row.
 */
public enum UnitShowTypeEnum {
    /**
     * The value is the stored string, so "0" and "1" must stay as they are.
     */
    HEAD("0"),
    ENTRY("1");

    private final String value;

    UnitShowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
