package kd.fi.er.common.constant;

public class ErExpenseItemConstant {

    public static class ReimburseAmountCtlMethod {
    }
}
