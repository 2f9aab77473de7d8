package kd.fi.er.business.trip.model;

/**
 * Kinds of travel business, with the operation type code that the orders and checking bills carry
 * and the checking bill form of each.
 */
public enum TripType {
    HOTEL("1", "er_hotelcheckingbill", "er_hotelbill", "hotel"),
    PLANE("2", "er_planecheckingbill", "er_planebill", "flight"),
    VEHICLE("3", "er_vehiclecheckingbill", "er_vehiclebill", "car"),
    TRAIN("4", "er_traincheckingbill", "er_trainbill", "train"),
    MEAL("5", "er_mealcheckingbill", "er_mealbill", "meal");

    private final String operationtype;
    private final String checking;
    private final String order;
    private final String businessType;

    TripType(String operationtype, String checking, String order, String businessType) {
        this.operationtype = operationtype;
        this.checking = checking;
        this.order = order;
        this.businessType = businessType;
    }

    public String getOperationtype() {
        return operationtype;
    }

    /** Form id of the checking bill of this kind. */
    public String getChecking() {
        return checking;
    }

    /** Form id of the order bill of this kind. */
    public String getOrder() {
        return order;
    }

    /** Business type as the suppliers name it in their settlement data. */
    public String getBusinessType() {
        return businessType;
    }

    /** The kind with the given supplier business type or operation type code, or null. */
    public static TripType getTripType(String type) {
        // The first kind in declaration order wins, so codes, business types and names must stay
        // distinct across kinds. For example, "flight", "2" and "Plane" all give PLANE. A null
        // type matches nothing and gives null.
        for (TripType tripType : values()) {
            if (tripType.businessType.equalsIgnoreCase(type) || tripType.operationtype.equals(type)
                    || tripType.name().equalsIgnoreCase(type)) {
                return tripType;
            }
        }
        return null;
    }
}
