// Stand-in for the host platform: one filter item of a report query (field, value, compare type).
package kd.bos.entity.report;

import java.io.Serializable;

public class FilterItemInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String propName;
    private final Object value;
    private final String compareType;

    public FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    /** The compare type ("=", "IN", ...). */
    public String getCompareType() {
        return compareType;
    }

    @Override
    public String toString() {
        return propName + " " + compareType + " " + value;
    }
}
