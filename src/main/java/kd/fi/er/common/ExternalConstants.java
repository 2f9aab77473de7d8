package kd.fi.er.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.util.TripSyncConfigUtil;

/**
 * Constants of the outside travel suppliers: the business type tokens of Ctrip settlement numbers
 * and the DiDi service addresses, which are built on the DiDi address of trip.properties.
 */
public class ExternalConstants {

    /** Business type tokens that Ctrip puts into its settlement bill numbers. */
    public static final String[] CTRIP_BUSINESSTYPE = {"FLIGHT", "HOTEL", "TRAIN", "CAR"};

    /** DiDi service addresses by function. */
    public static final Map<String, Object> DIDIURLMAP;

    static {
        // Read once when the class loads. Without a DiDi address the entries stay as bare paths,
        // such as "/river/Auth/authorize".
        String base = TripSyncConfigUtil.getSupplierUrl("DIDI");
        if (base == null) {
            base = "";
        }
        Map<String, Object> map = new HashMap<>(8);
        map.put("authKey", base + "/river/Auth/authorize");
        map.put("loginKey", base + "/river/Login/getLoginEncryptStr");
        map.put("companyKey", base + "/river/Company/get");
        map.put("cityKey", base + "/river/City/get");
        map.put("regulationKey", base + "/river/Regulation/get");
        map.put("invoiceDownLoadKey", base + "/river/Invoice/download");
        map.put("invoiceKey", base + "/river/Invoice/get");
        // The map is unmodifiable, so callers can read the addresses but not add or replace any.
        DIDIURLMAP = Collections.unmodifiableMap(map);
    }

    private ExternalConstants() {
    }
}
