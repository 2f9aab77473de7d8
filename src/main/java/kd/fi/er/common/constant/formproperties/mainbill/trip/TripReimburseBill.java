package kd.fi.er.common.constant.formproperties.mainbill.trip;

/**
 * Shared state of the trip reimbursement bill's calculations.
 */
public class TripReimburseBill {

    /**
     * Set while the high-season days of a detail are worked out: a helper marks here that the
     * detail's area is in high season even when none of its days is.
     */
    public static final ThreadLocal<Object> objectThreadLocal = new ThreadLocal<>();

    /**
     * objectThreadLocal keeps its value per thread until it is removed. Whoever sets it must
     * remove it, or a reused thread carries the mark into its next calculation.
     */
    private TripReimburseBill() {
    }
}
