package kd.fi.er.business.trip.service.impl;

import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;

/**
 * Trip service of 滴滴.
 */
public class DiDiTripService extends AbstractTripService {

    @Override
    public String getServer() {
        return Supplier.DIDI.getValue();
    }

    /** Puts a service rebuilt with extension plug-ins in the place of this one. */
    private void updateService(ITripService service) {
        // This overwrites the factory's "DiDiTripService" entry, so later lookups under that name
        // get the given service.
        TripServiceFactory.register("DiDiTripService", service);
    }
}
