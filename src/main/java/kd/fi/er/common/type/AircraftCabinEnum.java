package kd.fi.er.common.type;

/**
 * Aircraft cabins of the air trip standard, from the highest class down. The name is the check box
 * key on the standard form.
 */
public enum AircraftCabinEnum {
    /**
     * Keep the constants in rank order from highest down.
     */
    FIRST_CLASS("air-1", "头等舱"),
    BUSINESS_CLASS("air-2", "公务舱"),
    PREMIUM_ECONOMY("air-3", "超级经济舱"),
    ECONOMY_CLASS("air-4", "经济舱");

    /**
     * Not the constant name. getName gives the check box key such as "air-1", while name() still
     * gives FIRST_CLASS.
     */
    private final String name;
    private final String value;

    AircraftCabinEnum(String name, String value) {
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
