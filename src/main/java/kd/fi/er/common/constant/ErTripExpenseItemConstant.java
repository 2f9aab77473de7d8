package kd.fi.er.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ErTripExpenseItemConstant {

    /**
     * Attribute of a trip expense item ("attribute"), which decides the standards and the fields
     * of the details that use it.
     */
    public enum Attribute {
        /** 补助 */
        Subsidy("1"),
        /** 飞机 */
        AirPlane("2"),
        /** 汽车 */
        Car("3"),
        /** 火车 */
        Train("4"),
        /** 住宿 */
        Accommodation("5"),
        /** 其他 */
        Other("6"),
        /** 轮船 */
        Ship("7");

        private final String value;

        Attribute(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** Attribute values of the vehicle items. */
        public static List<String> getVehicleLst() {
            // Builds a new unmodifiable list on each call. The vehicle values are not contiguous,
            // since Ship is "7", after Other.
            return Collections.unmodifiableList(Arrays.asList(AirPlane.value, Car.value, Train.value, Ship.value));
        }

        /** Attribute values of the subsidy items. */
        public static List<String> getSubsidyLst() {
            // Accommodation, "5", is in none of these lists. Adding to any of them throws
            // UnsupportedOperationException.
            return Collections.singletonList(Subsidy.value);
        }

        /** Attribute values of the items that carry no trip information. */
        public static List<String> getOtherLst() {
            return Collections.singletonList(Other.value);
        }
    }
}
