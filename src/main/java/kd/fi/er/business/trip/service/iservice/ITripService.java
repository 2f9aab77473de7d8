package kd.fi.er.business.trip.service.iservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The integration with one travel supplier: sign-on to its pages, the sync of users and
 * organizations to it, and the fetch of its orders, settlements, images and invoices.
 */
public interface ITripService {

    /** The supplier number the service talks to. */
    String getServer();

    /**
     * Signs the user on at the supplier and opens the page the parameters ask for ("businessType"
     * and the like) in the view given under "view". Gives back the page's address.
     */
    String login(Map<String, Object> params);

    /**
     * Sends the application's users to the supplier. It takes no parameters, so the implementation
     * decides which users go.
     */
    void synUserToTrip();

    /**
     * Sends the application's organizations to the supplier. Like the user sync, it takes no
     * parameters.
     */
    void synOrgToTrip();

    /** The user sync by organization, run with {"orgList": [{orgId: lastSyncDate}, ...]}. */
    ITripUserInvoke getUserInvoke();

    void synOrderFromTrip(Map<String, Object> params);

    void synSettlementsFromTrip(Map<String, Object> params);

    void synImageFromTrip(Map<String, Object> params);

    void syncCheckingImageInfoFromTrip(Map<String, List<String>> params);

    /** Asks the supplier for invoices of orders; gives "200" when it answered, else its message. */
    String getInvoiceDetail(Map<String, List<Object>> params);

    /**
     * Sends an invoice request for the given order bills.
     */
    void sendInvoiceRequest(DynamicObject[] invoiceOrders);
}
