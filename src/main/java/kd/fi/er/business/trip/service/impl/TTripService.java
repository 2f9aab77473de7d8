package kd.fi.er.business.trip.service.impl;

import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;

/**
 * Trip service of 差旅壹号.
 */
public class TTripService extends AbstractTripService {

    @Override
    public String getServer() {
        // Comes from the enum, so this number matches the one in the business info and in this
        // supplier's orders and bills.
        return Supplier.CHAILVYIHAO.getValue();
    }

    /** Puts a service rebuilt with extension plug-ins in the place of this one. */
    private void updateService(ITripService service) {
        TripServiceFactory.register("TTripService", service);
    }
}
