package kd.fi.er.business.trip.model;

/**
 * A travel order of any kind. The operation types are the kinds of business an order or a trip
 * expense item is for; an expense item names the ones it takes, comma separated
 * ("operationtype").
 */
public abstract class AbstractOrderModel {

    /** Kinds of business of an order or a trip expense item. */
    public enum OperationType {
        /** 酒店 */
        A("1"),
        /** 机票 */
        B("2"),
        /** 用车 */
        C("3"),
        /** 火车 */
        D("4"),
        /** 用餐 */
        E("5"),
        /** 轮船 */
        F("6"),
        /** 服务费 */
        G("7");

        private final String key;

        /**
         * Keys 1 to 5 are the same codes that TripType carries as its operation types.
         */
        OperationType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
