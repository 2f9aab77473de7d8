package kd.fi.er.common.enums;

/**
 * Keys of the action cache that mark where a refresh or copy came from, so that the handlers it
 * reaches can leave out work the source has done already.
 */
public enum CreateAssignOtherNoEnum {
    /**
     * The cache key is this value, not the constant name.
     */
    TRIPSTD_GRID_MOB("er_tripstd_grid_mob");

    private final String val;

    CreateAssignOtherNoEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
