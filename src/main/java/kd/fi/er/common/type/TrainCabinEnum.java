package kd.fi.er.common.type;

/**
 * Train seats of the train trip standard, from the highest grade down; the business seat was added
 * last and ranks above the special seat. The name is the check box key on the standard form.
 */
public enum TrainCabinEnum {
    SPECIAL_SEAT("train-1", "特等座"),
    FIRST_SEAT("train-2", "一等座"),
    SECOND_SEAT("train-3", "二等座"),
    SOFT_SLEEPER("train-4", "软卧"),
    HARD_SLEEPER("train-5", "硬卧"),
    HARD_SEAT("train-6", "硬座"),
    /**
     * Declared last but ranks above SPECIAL_SEAT, so rank cannot be read from declaration order or
     * from the number in the key.
     */
    BUSINESSSEAT("train-7", "商务座");

    /**
     * getName gives the key such as "train-1". name() still gives the constant name.
     */
    private final String name;
    private final String value;

    TrainCabinEnum(String name, String value) {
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
