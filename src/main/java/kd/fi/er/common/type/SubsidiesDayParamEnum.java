package kd.fi.er.common.type;

/**
 * How the subsidy days of a trip are counted from its dates: the plain day difference, or the
 * difference plus one, in which case the user cannot change the days.
 */
public enum SubsidiesDayParamEnum {
    NO_CONTROL,
    /**
     * For a trip from day 1 to day 3, NO_CONTROL counts 2 days and ADD_ONE_CONTROL counts 3.
     */
    ADD_ONE_CONTROL;
}
