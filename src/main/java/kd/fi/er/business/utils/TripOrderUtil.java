package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Travel orders booked with the suppliers: plane, hotel, train and car orders, all of which are
 * also listed in "er_allorderbill" under the same id.
 */
public class TripOrderUtil {

    private static final String PROJECT = "fi-er-business";
    /**
     * "er_allorderbill" lists every order again under the same id, so confirming marks both the
     * specific order and its listing.
     */
    private static final String[] ORDER_ENTITIES = {"er_planebill", "er_hotelbill", "er_trainbill", "er_vehiclebill",
        "er_allorderbill"};

    private TripOrderUtil() {
    }

    /** The name of the kind of order the entity holds. */
    public static String convertNameByOrderType(String entityName) {
        // Null gives an empty name, and any unlisted entity gives the general travel name.
        if (entityName == null) {
            return "";
        }
        switch (entityName) {
            case "er_planebill":
                return ResManager.loadKDString("机票", "TripOrderUtil_0", PROJECT);
            case "er_hotelbill":
                return ResManager.loadKDString("酒店", "TripOrderUtil_1", PROJECT);
            case "er_trainbill":
                return ResManager.loadKDString("火车票", "TripOrderUtil_2", PROJECT);
            case "er_vehiclebill":
                return ResManager.loadKDString("用车", "TripOrderUtil_3", PROJECT);
            case "er_mealbill":
                return ResManager.loadKDString("用餐", "TripOrderUtil_4", PROJECT);
            default:
                return ResManager.loadKDString("差旅", "TripOrderUtil_5", PROJECT);
        }
    }

    /** The order is confirmed wherever it is listed. */
    public static void confrimAllOrder(Long orderId) {
        // A null id changes nothing.
        if (orderId == null) {
            return;
        }
        // There is one load per entity and one save per entity. An entity holding no order with
        // this id is skipped without a save.
        for (String entity : ORDER_ENTITIES) {
            DynamicObject[] orders = BusinessDataServiceHelper.load(entity, "id,isconfirm",
                new QFilter[] {new QFilter("id", "=", orderId)});
            if (orders == null || orders.length == 0) {
                continue;
            }
            for (DynamicObject order : orders) {
                order.set("isconfirm", Boolean.TRUE);
            }
            SaveServiceHelper.save(orders);
        }
    }
}
