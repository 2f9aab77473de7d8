package kd.fi.er.business.trip.v2.server.number;

/**
 * Numbers of the field mappings (er_trip_fieldmapping) of the suppliers that sync their users
 * through field mappings: the sync of all users and the sync of the users of one organization.
 */
public enum TripMappingNumber {
    /** 同程 */
    DTG_SYNC_USER("DTG_SyncUser_BatchUpsert"),
    /**
     * Each supplier has a pair of codes: "_BatchUpsert" for all users and "_ByOrg" for one
     * organization. A code must equal the mapping number, since the handler posts to "/" plus that
     * number.
     */
    DTG_SYNC_USER_BY_ORG("DTG_SyncUser_ByOrg"),
    /** 阿里商旅 */
    ALI_SYNC_USER("ALI_SyncUser_BatchUpsert"),
    ALI_SYNC_USER_BY_ORG("ALI_SyncUser_ByOrg"),
    /** 企程 */
    Q_SYNC_USER("Q_SyncUser_BatchUpsert"),
    Q_SYNC_USER_BY_ORG("Q_SyncUser_ByOrg"),
    /** 美亚 */
    M_SYNC_USER("M_SyncUser_BatchUpsert"),
    M_SYNC_USER_BY_ORG("M_SyncUser_ByOrg");

    private final String code;

    TripMappingNumber(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
