package kd.fi.er.business.utils.model;

/**
 * The amount of an expense row that changed, telling which derived amounts (input tax, amount
 * without tax) must follow.
 */
public enum ChangeField {
    /** The tax amount of the expense. */
    TAX_AMOUNT,
    /** The approved tax. */
    APPROVE_TAX,
    /** The deductible input tax. */
    DEDUCTIBLE_TAX,
    /** The approved amount of a daily expense row. */
    EXPEAPPROVE_AMOUNT,
    /** The approved original amount of a trip expense row. */
    ORIENTRYAPP_AMOUNT,
    /** Everything. */
    All
}
