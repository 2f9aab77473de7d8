package kd.fi.er.business.trip.context.data;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A trip expense item with the order operation types ("1" hotel, "2" plane, ...) it takes orders
 * of.
 */
public class TripItemDataObject {

    private final Set<String> operationTypes;
    private final DynamicObject tripItem;

    public TripItemDataObject(Set<String> operationTypes, DynamicObject tripItem) {
        this.operationTypes = operationTypes;
        this.tripItem = tripItem;
    }

    public DynamicObject getTripItem() {
        return tripItem;
    }

    /**
     * The type must match exactly and case matters. operationTypes must not be null.
     */
    public boolean isFor(String operationType) {
        return operationTypes.contains(operationType);
    }
}
