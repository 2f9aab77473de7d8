package kd.fi.er.formplugin.mob.costcompany;

/**
 * A cost-company page of a mobile bill names the entry whose rows carry the cost company and
 * department, and the field of those rows that holds the expense item.
 */
public interface ICostCompanyProp {

    /**
     * Key of the entry whose rows hold the cost company and department.
     */
    String getExpenseEntryName();

    /**
     * Key, within that entry's rows, of the expense item field.
     */
    String getExpenseItemKey();
}
