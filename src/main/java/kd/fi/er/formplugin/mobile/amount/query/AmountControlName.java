/*
 * Turns the quota control method value of an expense item into its label in the user's language.
 * It compares the value, in turn, with the monthly, quarterly, yearly, accumulative and
 * monthly-by-index values of ReimburseAmountCtlMethod, and the first match gives the label.
 */
package kd.fi.er.formplugin.mobile.amount.query;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.common.constant.ErExpenseItemConstant.ReimburseAmountCtlMethod;

/**
 * Display names of the quota control methods of an expense item.
 */
public class AmountControlName {

    /**
     * Only the static getName is called, so no instance is made.
     */
    private AmountControlName() {
    }

    /**
     * The label of a control method value; an unknown or empty value gives an empty label.
     */
    public static String getName(String controlMethod) {
        // The null check comes first because equals is called on the argument itself, and a null
        // would throw.
        if (controlMethod == null) {
            return "";
        }
        if (controlMethod.equals(ReimburseAmountCtlMethod.Monthly.getValue())) {
            return ResManager.loadKDString("按月控制", "AmountControlName_0", "fi-er-formplugin");
        }
        if (controlMethod.equals(ReimburseAmountCtlMethod.Quarterly.getValue())) {
            return ResManager.loadKDString("按季控制", "AmountControlName_1", "fi-er-formplugin");
        }
        if (controlMethod.equals(ReimburseAmountCtlMethod.Yearly.getValue())) {
            return ResManager.loadKDString("按年控制", "AmountControlName_2", "fi-er-formplugin");
        }
        if (controlMethod.equals(ReimburseAmountCtlMethod.Accumulative.getValue())) {
            return ResManager.loadKDString("累计控制", "AmountControlName_3", "fi-er-formplugin");
        }
        if (controlMethod.equals(ReimburseAmountCtlMethod.MonthlyAndIndex.getValue())) {
            return ResManager.loadKDString("按月控制(按指标)", "AmountControlName_4", "fi-er-formplugin");
        }
        // An empty string reaches this line too, since it matches none of the five values.
        return "";
    }
}
