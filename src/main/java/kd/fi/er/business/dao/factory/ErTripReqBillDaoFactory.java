package kd.fi.er.business.dao.factory;

import kd.fi.er.business.dao.IErDao;

/**
 * The reader of trip requests (er_tripreqbill).
 */
public class ErTripReqBillDaoFactory {

    public static IErDao getInstance() {
        // This goes through ErDaoFactory, so both hand out the same reader for er_tripreqbill.
        return ErDaoFactory.getInstance("er_tripreqbill");
    }
}
