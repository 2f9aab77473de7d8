// Stand-in for the host platform: the filter of a report query: its filter items.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<FilterItemInfo> filterItems = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    /** Adds an item that the field equals the value. */
    public void addFilterItem(String propName, Object value) {
        addFilterItem(propName, value, "=");
    }

    public void addFilterItem(String propName, Object value, String compareType) {
        filterItems.add(new FilterItemInfo(propName, value, compareType));
    }

    /** The item of a field (null when the filter has none). */
    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName().equals(propName)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return filterItems.toString();
    }
}
