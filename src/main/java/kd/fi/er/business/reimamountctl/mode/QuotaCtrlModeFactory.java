package kd.fi.er.business.reimamountctl.mode;

import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;

/**
 * The quota of a question: by department when the item is controlled by department ("2"),
 * else by person.
 */
public class QuotaCtrlModeFactory {

    private static final QuotaCtrlMode PERSON = new QuotaCtrlMode(true);
    private static final QuotaCtrlMode DEPT = new QuotaCtrlMode(false);

    /**
     * Anything but "2", null included, counts as by person; every call hands out one of the same
     * two instances.
     */
    public static QuotaCtrlMode getQuotaCtrlMode(QuotaAmountBO bo) {
        return "2".equals(bo.getCtrlMode()) ? DEPT : PERSON;
    }
}
