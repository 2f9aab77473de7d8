package kd.fi.er.business.trip.supplier.meituan.utils;

import kd.fi.er.business.trip.util.TripSyncConfigUtil;

/**
 * Settings of the Meituan integration.
 */
public class MeiTuanTripUtil {

    private MeiTuanTripUtil() {
    }

    /** Key of the encryption of the Meituan private key kept in the business info. */
    public static String getMeiTuanSecretKey() {
        // The encryption key comes from the trip settings, while the encrypted private key is kept
        // in the business info.
        return TripSyncConfigUtil.getString("trip.meituan.secretkey");
    }
}
