package kd.fi.er.business.trip.service.iservice;

import java.util.Map;

/**
 * A user sync call to a travel supplier.
 */
public interface ITripUserInvoke {

    /**
     * The params take the orgList form given at ITripService.getUserInvoke.
     */
    Object execute(Map<String, ?> params);
}
