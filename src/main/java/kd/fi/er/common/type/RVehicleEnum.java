package kd.fi.er.common.type;

/**
 * Vehicle of a trip reimbursement trip row ("vehicle"), taken from the expense items of its details.
 */
public enum RVehicleEnum {
    /**
     * The value is the stored vehicle code of the trip row, so the codes must stay fixed.
     */
    AIR("1"),
    TRAIN("2"),
    CAR("3"),
    SHIP("4"),
    OTHER("5");

    private final String value;

    RVehicleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
