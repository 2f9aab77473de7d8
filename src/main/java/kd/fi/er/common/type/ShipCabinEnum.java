package kd.fi.er.common.type;

/**
 * Ship cabins of the ship trip standard, from the highest class down. The name is the check box key
 * on the standard form.
 */
public enum ShipCabinEnum {
    /**
     * Keep the constants in rank order from highest down.
     */
    FIRST_CABIN("ship-1", "一等舱"),
    SECOND_CABIN("ship-2", "二等舱"),
    THIRD_CABIN("ship-3", "三等舱");

    /**
     * Not the constant name. getName gives "ship-1" and the like, while name() gives FIRST_CABIN.
     */
    private final String name;
    private final String value;

    ShipCabinEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
