package kd.fi.er.business.reportmb.core;

import java.io.Serializable;

/**
 * A field of the mobile reports: the bill field it reads and the alias its value carries in the
 * report data.
 */
public class FieldDO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** the applier of a loan */
    public static final FieldDO applierField = new FieldDO("applier", "applier");
    /** what is left of a loan */
    public static final FieldDO balanceAmtField = new FieldDO("balanceamount", "balanceamt");
    /** when a loan is to be repaid */
    public static final FieldDO repayDateField = new FieldDO("repaymentdate", "repaydate");
    /** the bill number */
    public static final FieldDO billnoField = new FieldDO("billno", "billno");
    /** what is left of a loan row */
    public static final FieldDO entry_balanceAmtField = new FieldDO("expenseentryentity.balanceamount", "entrybalanceamt");

    /**
     * Both parts are final, so a report cannot change the shared constants.
     */
    private final String field;
    private final String alias;

    /**
     * The alias need not equal the field: an entry field such as expenseentryentity.balanceamount
     * gets a flat alias.
     */
    public FieldDO(String field, String alias) {
        this.field = field;
        this.alias = alias;
    }

    public String getField() {
        return field;
    }

    public String getAlias() {
        return alias;
    }
}
