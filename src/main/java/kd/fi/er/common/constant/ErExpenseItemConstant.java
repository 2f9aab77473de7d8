/*
 * Codes of the quota control methods of an expense item, with a lookup from the stored one-letter
 * code back to its constant.
 */
package kd.fi.er.common.constant;

public class ErExpenseItemConstant {

    /**
     * How the reimbursement quota of an expense item is controlled
     * ("reimburseamountctlmethod").
     */
    public enum ReimburseAmountCtlMethod {
        /** 当月分配 */
        Monthly("A"),
        /** 累积分配 */
        Accumulative("B"),
        /** 按年管控 */
        Yearly("C"),
        /** 当月分配并按月序号管控 */
        MonthlyAndIndex("D"),
        /** 按季管控 */
        Quarterly("E");

        private final String value;

        ReimburseAmountCtlMethod(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Exact, case-sensitive match on the stored code; an unknown code or null gives null, so
         * "a" finds nothing while "A" gives Monthly.
         */
        public static ReimburseAmountCtlMethod getEnumByValue(String value) {
            for (ReimburseAmountCtlMethod method : values()) {
                if (method.value.equals(value)) {
                    return method;
                }
            }
            return null;
        }
    }
}
