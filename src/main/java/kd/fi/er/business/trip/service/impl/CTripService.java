package kd.fi.er.business.trip.service.impl;

import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;

/**
 * Trip service of 携程.
 */
public class CTripService extends AbstractTripService {

    @Override
    public String getServer() {
        return Supplier.XIECHENG.getValue();
    }

    /** Puts a service rebuilt with extension plug-ins in the place of this one. */
    private void updateService(ITripService service) {
        // This is the same name the factory's static block uses, so getTripService("CTripService")
        // returns the replacement from then on.
        TripServiceFactory.register("CTripService", service);
    }
}
