package kd.fi.er.common.type;

/**
 * Kinds of trip standard bill, as the standard list tells them apart.
 */
public enum TripStandardBillType {
    /**
     * The int values, starting at 1, are what tell the kinds apart, so keep them fixed.
     */
    ACCOMODATION(1),
    AIR(2),
    TRAIN(3);

    private final int value;

    TripStandardBillType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
