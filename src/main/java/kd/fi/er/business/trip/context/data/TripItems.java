package kd.fi.er.business.trip.context.data;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The trip expense items each organization may use for orders, by organization id.
 */
public class TripItems {

    private final Map<Long, List<TripItemDataObject>> orgTripItemMap;

    /**
     * The map is stored as given, so later changes to it show up here.
     */
    public TripItems(Map<Long, List<TripItemDataObject>> orgTripItemMap) {
        this.orgTripItemMap = orgTripItemMap;
    }

    public List<TripItemDataObject> getTripItems(Long orgId) {
        List<TripItemDataObject> items = orgTripItemMap.get(orgId);
        // An unknown organization gives an empty list, never null, so callers can loop over it
        // without a check.
        return items == null ? Collections.<TripItemDataObject>emptyList() : items;
    }

    /** The first expense item of the organization that takes orders of the operation type, or null. */
    public DynamicObject getTripItem(Long orgId, String operationType) {
        // Items are tried in list order, so the earlier one wins when several take the same type.
        for (TripItemDataObject item : getTripItems(orgId)) {
            if (item.isFor(operationType)) {
                return item.getTripItem();
            }
        }
        return null;
    }
}
