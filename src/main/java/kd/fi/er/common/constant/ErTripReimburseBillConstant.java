package kd.fi.er.common.constant;

public class ErTripReimburseBillConstant {

    /**
     * Settlement type of a trip expense detail ("settlementtype").
     */
    public enum SettlementType {
        /** 个人结算 */
        PersonalSettlement("1"),
        /** 月结 */
        MonthlySettlement("2");

        /**
         * The stored strings "1" and "2" are the same codes as SettlementTypeEnum.
         */
        private final String value;

        SettlementType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
