package kd.fi.er.business.trip.v2.server.gtrip;

import java.util.Map;

import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * The Gaode syncs that run through field mappings: organizations and users, each by the number of
 * its mapping (e.g. "G_SyncOrg_New", "G_SyncUser_ByOrg", "G_SyncUser_BatchUpsert").
 */
public class GtripFieldMappingInvoke {

    private GtripFieldMappingInvoke() {
    }

    /**
     * Differs from syncUser only in the entity: bos_org_structure here, bos_user there.
     * mappingNumber picks the mapping.
     */
    public static Object syncOrg(String mappingNumber, Map<String, Object> params) {
        return TripCommonUtil.invoke(Supplier.GAODE.getValue(), "bos_org_structure", null, mappingNumber, params);
    }

    public static Object syncUser(String mappingNumber, Map<String, Object> params) {
        return TripCommonUtil.invoke(Supplier.GAODE.getValue(), "bos_user", null, mappingNumber, params);
    }
}
