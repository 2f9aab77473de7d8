package kd.fi.er.business.trip.service.impl;

import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;

/**
 * Trip service of 中兴.
 */
public class ETripService extends AbstractTripService {

    @Override
    public String getServer() {
        return Supplier.ZHONGXING.getValue();
    }

    /** Puts a service rebuilt with extension plug-ins in the place of this one. */
    private void updateService(ITripService service) {
        // This is the name the factory registered this class under, so the given service is
        // returned from then on.
        TripServiceFactory.register("ETripService", service);
    }
}
