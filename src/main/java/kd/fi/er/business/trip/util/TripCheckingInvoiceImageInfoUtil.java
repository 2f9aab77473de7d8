package kd.fi.er.business.trip.util;

/**
 * Helpers of the invoice and image information of checking bills.
 */
public class TripCheckingInvoiceImageInfoUtil {

    private TripCheckingInvoiceImageInfoUtil() {
    }

    /**
     * The supplier's settlement number of a checking bill number: the part before the first "-"
     * ("ABC-2" gives "ABC"); a number without "-" is the settlement number itself.
     */
    public static String dealBillNum(String billNum) {
        if (billNum == null) {
            return null;
        }
        // Only the first "-" splits, so "ABC-2-1" also gives "ABC".
        int index = billNum.indexOf('-');
        return index < 0 ? billNum : billNum.substring(0, index);
    }
}
