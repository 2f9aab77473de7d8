package kd.fi.er.common.type;

/**
 * Kinds of vehicle trip standard ("standardtype" of er_tripstandard_vehicle). The code is both the
 * stored value and the prefix of the cabin check boxes of that kind ("air-1", "train-2", ...).
 */
public enum StandardTypeEnum {
    AIR("air"),
    TRAIN("train"),
    SHIP("ship");

    private final String code;

    StandardTypeEnum(String code) {
        this.code = code;
    }

    /**
     * getName and getDesc both return the code. The code prefixes the cabin keys, so "air" pairs
     * with "air-1" to "air-4" of AircraftCabinEnum.
     */
    public String getName() {
        return code;
    }

    public String getDesc() {
        return code;
    }
}
