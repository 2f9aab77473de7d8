package kd.fi.er.business.mytrip;

import java.util.List;
import java.util.Map;

/**
 * The orders of the current user of one kind, for the tabs of "my trips": "tabpageap" holds the
 * orders not used yet, "tabpageap1" the closed ones.
 */
public interface IOrderBillStrategy {

    /**
     * Tab keys of the page. Strategies test only for TAB_UNUSED, so every other key means closed.
     */
    String TAB_UNUSED = "tabpageap";
    String TAB_CLOSED = "tabpageap1";

    /** How many orders the tab holds. */
    int count(String tabKey);

    /**
     * The orders of the tab, each as a map with "title", "amount", "info", "address", "billId",
     * "billType", "orderStatus" and "orderDate" (never null).
     */
    List<Map> getData(String tabKey);
}
